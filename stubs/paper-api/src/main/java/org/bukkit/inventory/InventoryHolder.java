/*
 * Stand-in for Paper's org.bukkit.inventory.InventoryHolder interface.
 */
package org.bukkit.inventory;

public interface InventoryHolder {
}
