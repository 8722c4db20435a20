/*
 * Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta interface.
 */
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();

    void displayName(Component displayName);
}
