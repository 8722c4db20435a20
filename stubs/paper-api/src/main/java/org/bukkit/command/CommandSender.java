/*
 * Stand-in for Paper's org.bukkit.command.CommandSender; hasPermission and isOp come from
 * Permissible and ServerOperator in Paper.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
