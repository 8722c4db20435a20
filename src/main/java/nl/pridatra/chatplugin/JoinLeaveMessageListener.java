/*
 * Replaces or suppresses the server's join and quit messages using the "join-leave-messages"
 * section of the plugin configuration. Settings are read once into a JoinLeaveConfig snapshot,
 * which both event handlers consult at HIGHEST priority so their result overrides lower-priority
 * listeners. The handlers return early in three ways: no section leaves the server default
 * untouched, a disabled section removes the message, and a missing message key keeps the default.
 * reload() copies freshly parsed values into the same holder object that the handlers read.
 */
package nl.pridatra.chatplugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class JoinLeaveMessageListener implements Listener {

    /**
     * Built in the constructor and never replaced; reload mutates this instance's fields instead.
     */
    private final JoinLeaveConfig joinLeaveConfig;

    public JoinLeaveMessageListener(ChatPlugin plugin, FileConfiguration config) {
        this.joinLeaveConfig = JoinLeaveConfig.fromConfig(config);
    }

    /**
     * A configured but empty template ends up removing the message. For example, join-message: ""
     * makes hasJoinMessage true, resolveMessage returns null for the blank text, and
     * joinMessage(null) is set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        JoinLeaveConfig config = joinLeaveConfig;
        if (!config.isConfigured()) {
            return;
        }
        if (!config.isEnabled()) {
            event.joinMessage(null);
            return;
        }
        if (!config.hasJoinMessage()) {
            return;
        }
        event.joinMessage(config.resolveJoinMessage(event.getPlayer()));
    }

    /**
     * Mirrors onPlayerJoin, using the leave flag and leave template instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        JoinLeaveConfig config = joinLeaveConfig;
        if (!config.isConfigured()) {
            return;
        }
        if (!config.isEnabled()) {
            event.quitMessage(null);
            return;
        }
        if (!config.hasLeaveMessage()) {
            return;
        }
        event.quitMessage(config.resolveLeaveMessage(event.getPlayer()));
    }
    /**
     * Parses a temporary config and copies its values field by field into the existing holder, so
     * handlers keep reading the same object.
     */
    public void reload(FileConfiguration config) {
        joinLeaveConfig.updateFrom(JoinLeaveConfig.fromConfig(config));
    }

    /**
     * Holds the parsed settings; the volatile fields let a reload's writes become visible to the
     * event handlers.
     */
    private static final class JoinLeaveConfig {
        private static final String ROOT_PATH = "join-leave-messages";
        private static final String ENABLED_PATH = ROOT_PATH + ".enabled";
        private static final String JOIN_MESSAGE_PATH = ROOT_PATH + ".join-message";
        private static final String LEAVE_MESSAGE_PATH = ROOT_PATH + ".leave-message";

        private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

        /**
         * False means the section is absent, and the handlers then leave the server's messages
         * alone.
         */
        private volatile boolean configured;
        private volatile boolean enabled;
        private volatile boolean hasJoinMessage;
        private volatile boolean hasLeaveMessage;
        private volatile String joinMessageTemplate;
        private volatile String leaveMessageTemplate;

        private JoinLeaveConfig(
                boolean configured,
                boolean enabled,
                boolean hasJoinMessage,
                boolean hasLeaveMessage,
                String joinMessageTemplate,
                String leaveMessageTemplate
        ) {
            this.configured = configured;
            this.enabled = enabled;
            this.hasJoinMessage = hasJoinMessage;
            this.hasLeaveMessage = hasLeaveMessage;
            this.joinMessageTemplate = joinMessageTemplate;
            this.leaveMessageTemplate = leaveMessageTemplate;
        }

        /**
         * hasJoinMessage and hasLeaveMessage come from contains(), so a key that is present but
         * empty still counts as configured. "enabled" defaults to true when the section exists but
         * omits it.
         */
        public static JoinLeaveConfig fromConfig(FileConfiguration config) {
            boolean configured = config.isConfigurationSection(ROOT_PATH);
            if (!configured) {
                // The enabled value here is irrelevant, because handlers stop at the isConfigured
                // check first.
                return new JoinLeaveConfig(false, true, false, false, null, null);
            }
            return new JoinLeaveConfig(
                    true,
                    config.getBoolean(ENABLED_PATH, true),
                    config.contains(JOIN_MESSAGE_PATH),
                    config.contains(LEAVE_MESSAGE_PATH),
                    config.getString(JOIN_MESSAGE_PATH),
                    config.getString(LEAVE_MESSAGE_PATH)
            );
        }

        /**
         * Each field is written separately; no lock groups the six writes.
         */
        public void updateFrom(JoinLeaveConfig updated) {
            this.configured = updated.configured;
            this.enabled = updated.enabled;
            this.hasJoinMessage = updated.hasJoinMessage;
            this.hasLeaveMessage = updated.hasLeaveMessage;
            this.joinMessageTemplate = updated.joinMessageTemplate;
            this.leaveMessageTemplate = updated.leaveMessageTemplate;
        }

        public boolean isConfigured() {
            return configured;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean hasJoinMessage() {
            return hasJoinMessage;
        }

        public boolean hasLeaveMessage() {
            return hasLeaveMessage;
        }

        public Component resolveJoinMessage(Player player) {
            return resolveMessage(joinMessageTemplate, player);
        }

        public Component resolveLeaveMessage(Player player) {
            return resolveMessage(leaveMessageTemplate, player);
        }

        /**
         * A null result means "no message" to the event API, so disabled, absent and blank
         * templates all suppress output. For example, "&e%player% joined" for Steve becomes
         * "&eSteve joined", and '&e' is then parsed as a yellow colour code.
         */
        private Component resolveMessage(String template, Player player) {
            if (!enabled) {
                return null;
            }
            if (template == null) {
                return null;
            }
            if (template.isBlank()) {
                return null;
            }
            // The name is substituted before deserialization, so '&' codes inside the template are
            // interpreted as formatting.
            String resolved = template.replace("%player%", player.getName());
            return SERIALIZER.deserialize(resolved);
        }
    }
}
