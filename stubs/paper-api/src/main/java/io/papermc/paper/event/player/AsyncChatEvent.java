/*
 * Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent; unlike Paper's, it is made
 * from just the player, the renderer and the message.
 */
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's AsyncChatEvent, this class extends no event class and implements no Cancellable,
 * and it has no viewers set.
 */
public final class AsyncChatEvent {
    private final Player player;
    /**
     * The message is final here and has no setter, whereas Paper lets listeners replace it through
     * message(Component).
     */
    private final Component message;
    private ChatRenderer renderer;
    private boolean cancelled;

    public AsyncChatEvent(Player player, ChatRenderer renderer, Component message) {
        this.player = player;
        this.renderer = renderer;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
