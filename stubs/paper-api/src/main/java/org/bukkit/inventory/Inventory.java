/*
 * Stand-in for Paper's org.bukkit.inventory.Inventory interface.
 */
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);
}
