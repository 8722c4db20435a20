/*
 * Stand-in for Paper's org.bukkit.Bukkit: static access to the one running server.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Paper, a later call replaces the server, so tests can start a fresh one each time.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static int broadcast(Component message) {
        return server.broadcast(message);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static PlayerProfile createProfile(UUID uuid) {
        return server.createProfile(uuid);
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }
}
