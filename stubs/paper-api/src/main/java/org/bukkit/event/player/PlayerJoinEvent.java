/*
 * Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent.
 */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's, extends no PlayerEvent and has no handler list.
 */
public class PlayerJoinEvent {
    private final Player player;
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        this.player = playerJoined;
        this.joinMessage = joinMessage;
    }

    public final Player getPlayer() {
        return player;
    }

    public Component joinMessage() {
        return joinMessage;
    }

    public void joinMessage(Component joinMessage) {
        this.joinMessage = joinMessage;
    }
}
