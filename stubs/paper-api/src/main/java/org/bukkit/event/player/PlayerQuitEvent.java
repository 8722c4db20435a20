/*
 * Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent.
 */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's, extends no PlayerEvent and has no handler list.
 */
public class PlayerQuitEvent {
    private final Player player;
    private Component quitMessage;

    public PlayerQuitEvent(Player who, Component quitMessage) {
        this.player = who;
        this.quitMessage = quitMessage;
    }

    public final Player getPlayer() {
        return player;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }
}
