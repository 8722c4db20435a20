/*
 * Decides for each chat message whether the sender may speak while chat is switched off, and if so
 * renders the line as a prefix component followed by the sender's name and the message. A nested
 * holder turns the configured permission rules, default prefix and per-player prefixes into
 * components once. The listener keeps that one holder for its whole life, and reload copies
 * freshly parsed values into its volatile fields, so the async chat thread sees new prefixes
 * without a new listener being registered. The prefix is chosen in this order: the player's own
 * UUID entry, the first matching permission rule, the default prefix, the operator fallback, then
 * nothing.
 */
package nl.pridatra.chatplugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Zet custom prefixen voor spelers in de chat weergave.
 *
 * <p>Als de chat is uitgeschakeld, annuleert deze code
 * normale berichten door spelers zonder {@code chatplugin.toggle}.
 *
 * <p>Prefixen worden opgebouwd als Adventure {@link Component}s.
 */
public final class ChatFormatListener implements Listener {
    /**
     * Used for the global chat toggle and for building the system-prefixed notice sent to blocked
     * players.
     */
    private final ChatPlugin plugin;
    /**
     * Never replaced after construction; reload only overwrites this object's fields.
     */
    private final PrefixConfig prefixConfig;

    /**
     * Maakt de listener en laadt de prefix-configuratie.
     *
     * @param plugin plugin instantie voor chatstatus
     * @param config actuele configuratie
     * @param logger logger voor waarschuwingen
     */
    public ChatFormatListener(ChatPlugin plugin, FileConfiguration config, Logger logger) {
        this.plugin = plugin;
        // All parsing and the warnings for bad entries happen here, once per construction.
        this.prefixConfig = PrefixConfig.fromConfig(config, logger);
    }

    /**
     * Event-handler voor chat: plakt de juiste prefix voor elke speler.
     *
     * @param event Paper async chat event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncChat(AsyncChatEvent event) {
        // The block applies only while chat is off, and holders of chatplugin.toggle always pass.
        // Cancelling stops the message, and the notice tells the sender why.
        if (!plugin.isChatEnabled() && !event.getPlayer().hasPermission("chatplugin.toggle")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.prefixMsg("&cDe chat staat momenteel uit."));
            return;
        }

        PrefixConfig config = prefixConfig;
        // When no prefix source is configured, returning without setting a renderer leaves the
        // message in its normal format.
        if (!config.isEnabled()) {
            return;
        }

        // The prefix is resolved once per message on the async thread and captured by the
        // renderer, so every viewer sees the same prefix. The line uses source.getName(), not the
        // displayName argument, so it renders as prefix, "Name: ", message.
        var prefix = config.resolvePrefix(event.getPlayer());
        event.renderer((source, displayName, message, viewer) ->
                prefix.append(Component.text(source.getName() + ": "))
                        .append(message)
        );
    }

    /**
     * Herlaadt de prefix-config na een reload.
     *
     * @param config actuele configuratie
     * @param logger logger voor waarschuwingen
     */
    public void reload(FileConfiguration config, Logger logger) {
        // Entries that fail to parse are logged and skipped, so a reload with a partly broken
        // config still applies the valid parts.
        prefixConfig.updateFrom(PrefixConfig.fromConfig(config, logger));
    }

    /**
     * Prefix-configuratie voor chat, inclusief opgeslagen spelerprefixlijsten.
     */
    private static final class PrefixConfig {
        private static final String PREFIX_ROOT = "chat-prefixes";
        private static final String RULES_PATH = PREFIX_ROOT + ".rules";
        private static final String DEFAULT_PREFIX_PATH = PREFIX_ROOT + ".default-prefix";
        private static final String PLAYER_PREFIXES_PATH = PREFIX_ROOT + ".player-prefixes";
        /**
         * Written with legacy ampersand codes and parsed by the same serializer as configured
         * prefixes.
         */
        private static final String OP_FALLBACK_PREFIX = "[&cStaff&r] ";
        /**
         * Reads "&" colour codes, such as "&c", into styled components.
         */
        private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

        /**
         * The fields are volatile because updateFrom writes them during a reload while chat events
         * read them on async threads.
         */
        private volatile boolean enabled;
        private volatile List<PrefixRule> rules;
        private volatile Component defaultPrefix;
        private volatile Component opFallbackPrefix;
        /**
         * Keyed by player UUID; filled by Map.copyOf when enabled, or Map.of() when not, so it
         * never holds null values.
         */
        private volatile Map<UUID, Component> playerPrefixes;

        private PrefixConfig(boolean enabled, List<PrefixRule> rules, Component defaultPrefix, Component opFallbackPrefix, Map<UUID, Component> playerPrefixes) {
            this.enabled = enabled;
            this.rules = rules;
            this.defaultPrefix = defaultPrefix;
            this.opFallbackPrefix = opFallbackPrefix;
            this.playerPrefixes = playerPrefixes;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Bouwt een prefix-configuratie op basis van de actuele config.
         *
         * @param config actuele configuratie
         * @param logger logger voor waarschuwingen
         * @return geconfigureerde prefix-config
         */
        public static PrefixConfig fromConfig(FileConfiguration config, Logger logger) {
            // List order follows the config, and resolvePrefix returns the first rule that
            // matches, so rule order in the file sets priority.
            List<PrefixRule> rules = new ArrayList<>();
            List<Map<?, ?>> entries = config.getMapList(RULES_PATH);

            for (int i = 0; i < entries.size(); i++) {
                Map<?, ?> entry = entries.get(i);
                // asString turns any scalar value into text with toString and maps a missing key
                // to null.
                String prefixRaw = asString(entry.get("prefix"));
                String permission = asString(entry.get("permission"));

                // A rule lacking either field is logged with its index, for example
                // "chat-prefixes.rules[2] mist 'prefix'.", and skipped without stopping the loop.
                if (prefixRaw == null || prefixRaw.isBlank()) {
                    logger.warning("chat-prefixes.rules[" + i + "] mist 'prefix'.");
                    continue;
                }
                if (permission == null || permission.isBlank()) {
                    logger.warning("chat-prefixes.rules[" + i + "] mist 'permission'.");
                    continue;
                }

                rules.add(new PrefixRule(permission, deserialize(PrefixUtils.normalizePrefix(prefixRaw))));
            }

            // A missing path yields "", which counts as blank and leaves the default prefix null.
            String defaultRaw = config.getString(DEFAULT_PREFIX_PATH, "");
            Component defaultPrefix = defaultRaw == null || defaultRaw.isBlank()
                    ? null
                    : deserialize(PrefixUtils.normalizePrefix(defaultRaw));

            Map<UUID, Component> playerPrefixes = new HashMap<>();
            ConfigurationSection playersSection = config.getConfigurationSection(PLAYER_PREFIXES_PATH);
            if (playersSection != null) {
                // Only direct child keys are read. Blank values are skipped silently, while keys
                // that are not valid UUIDs are logged and skipped.
                for (String key : playersSection.getKeys(false)) {
                    String prefixRaw = playersSection.getString(key, "");
                    if (prefixRaw == null || prefixRaw.isBlank()) {
                        continue;
                    }
                    try {
                        UUID uuid = UUID.fromString(key);
                        playerPrefixes.put(uuid, deserialize(PrefixUtils.normalizePrefix(prefixRaw)));
                    } catch (IllegalArgumentException ex) {
                        logger.warning("chat-prefixes.player-prefixes heeft ongeldige UUID: " + key);
                    }
                }
            }

            // The operator fallback alone does not count: with no rules, no default and no player
            // prefixes, operators get no staff prefix either.
            boolean enabled = !rules.isEmpty()
                    || (defaultRaw != null && !defaultRaw.isBlank())
                    || !playerPrefixes.isEmpty();

            if (!enabled) {
                // A disabled holder still carries empty collections, so reading or copying its
                // fields never meets a null list or map.
                return new PrefixConfig(false, List.of(), null, Component.empty(), Map.of());
            }

            // List.copyOf and Map.copyOf give unmodifiable collections, which the async readers
            // can share safely.
            return new PrefixConfig(
                    true,
                    List.copyOf(rules),
                    defaultPrefix,
                    deserialize(OP_FALLBACK_PREFIX),
                    Map.copyOf(playerPrefixes)
            );
        }

        /**
         * Copies every field so that the listener's single holder adopts the newly parsed
         * configuration.
         */
        public void updateFrom(PrefixConfig updated) {
            this.enabled = updated.enabled;
            this.rules = updated.rules;
            this.defaultPrefix = updated.defaultPrefix;
            this.opFallbackPrefix = updated.opFallbackPrefix;
            this.playerPrefixes = updated.playerPrefixes;
        }

        /**
         * Bepaalt de juiste prefix voor een speler.
         *
         * @param player speler om te controleren
         * @return prefix voor de speler
         */
        public Component resolvePrefix(Player player) {
            if (!enabled) {
                return Component.empty();
            }
            // A personal prefix wins over permission rules; a player with both an own entry and a
            // matching rule permission shows the own entry.
            var playerPrefix = playerPrefixes.get(player.getUniqueId());
            if (playerPrefix != null) {
                return playerPrefix;
            }
            for (PrefixRule rule : rules) {
                if (player.hasPermission(rule.permission())) {
                    return rule.prefix();
                }
            }
            if (defaultPrefix != null) {
                return defaultPrefix;
            }
            // This is reached only when no default prefix is set, because a default prefix returns
            // earlier, even for operators.
            if (player.isOp()) {
                return opFallbackPrefix;
            }
            return Component.empty();
        }

        private static Component deserialize(String raw) {
            return SERIALIZER.deserialize(raw);
        }

        private static String asString(Object value) {
            if (value == null) {
                return null;
            }
            return value.toString();
        }

        /**
         * Een prefixregel op basis van permissie.
         *
         * @param permission vereiste permissie
         * @param prefix     prefix als component
         */
        private record PrefixRule(String permission, Component prefix) {
        }
    }
}
