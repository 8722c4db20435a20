/*
 * Stand-in for Paper's org.bukkit.event.Listener marker interface.
 */
package org.bukkit.event;

public interface Listener {
}
