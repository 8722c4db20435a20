/*
 * Stand-in for a Paper server's chest-like inventory: a title and its slots.
 */
package standin.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(int size, Component title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    Component title() {
        return title;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    /**
     * Empties a slot of the top inventory and returns what it held; other raw slots hold nothing here.
     */
    ItemStack take(int slot) {
        if (slot < 0 || slot >= items.length) {
            return null;
        }
        ItemStack item = items[slot];
        items[slot] = null;
        return item;
    }

    static Component name(ItemStack item) {
        Component name = item.getItemMeta().displayName();
        return name != null ? name : Component.text(item.getType().name());
    }

    /**
     * The title followed by each filled slot and its item's name, e.g. "Menu [4: Head]".
     */
    Component describe() {
        TextComponent.Builder text = Component.text().append(title).append(Component.text(" ["));
        String separator = "";
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                text.append(Component.text(separator + slot + ": ")).append(name(items[slot]));
                separator = ", ";
            }
        }
        return text.append(Component.text("]")).build();
    }
}
