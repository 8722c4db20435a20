/*
 * Stand-in for Paper's org.bukkit.Material enum, with the one material the plugin uses.
 */
package org.bukkit;

public enum Material {
    PLAYER_HEAD
}
