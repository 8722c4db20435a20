/*
 * Stand-in for Paper's org.bukkit.command.Command. Paper's keeps its name; the stand-in server
 * finds commands by their plugin.yml label instead.
 */
package org.bukkit.command;

public abstract class Command {
    protected Command(String name) {
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
