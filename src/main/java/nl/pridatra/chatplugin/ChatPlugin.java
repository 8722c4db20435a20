/*
 * Acts as the plugin's entry point: on enable it writes the default config, loads the language
 * file for the system prefix, and registers the chat formatter, the join/leave messages, the
 * prefix sync service, the /msg and /chatplugin commands and the version warning, then starts an
 * async version check. It holds the chat toggle in memory and keeps per-player prefixes in the
 * config under chat-prefixes.player-prefixes. The prefix setters write that section, may save it,
 * rebuild the chat formatter's prefixes and may notify the sync service. reloadPlugin re-reads the
 * config from disk and pushes it to each component in turn.
 */
package nl.pridatra.chatplugin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hoofdplugin voor custom prefixen en chatcontrole.
 *
 * <p>De chatstatus wordt in geheugen bewaard. De plugin houdt zich indirect bezig met:
 * <ul>
 *   <li>Prefixen voor spelers (in {@link ChatFormatListener})</li>
 *   <li>Chatcontrole voor spelers zonder {@code chatplugin.toggle} (in {@link ChatFormatListener})</li>
 * </ul>
 */
public final class ChatPlugin extends JavaPlugin {
    private static final String VERSION_CHECK_URL =
            "https://versions.example/chatplugin-version.txt";
    /**
     * Used as both the connect timeout and the per-request timeout, so one check waits at most a
     * few seconds per phase.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(5);
    private static final String PLAYER_PREFIXES_PATH = "chat-prefixes.player-prefixes";
    /**
     * The newline splits the warning into two chat lines, and "&r" resets the red colour before
     * the download link.
     */
    private static final String OUTDATED_WARNING_MESSAGE =
            "&4Deze server gebruikt een verouderde versie van ChatPlugin!\n" +
                    "Download de nieuwe versie hier: " +
                    "&rhttps://downloads.example/plugins/downloads";
    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
            LegacyComponentSerializer.legacyAmpersand();

    /**
     * A single client is built once and reused for every version request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .build();
    /**
     * Volatile because async chat threads read it. It lives only in memory, so every start begins
     * with chat on.
     */
    private volatile boolean chatEnabled = true;
    /**
     * Set in onEnable and reloadPlugin from the language file; prefixMsg places it in front of
     * every system message.
     */
    private String systemPrefix;
    /**
     * Stays null until a check finds a differing version. The async task writes it and join events
     * read it on the main thread.
     */
    private volatile Component versionWarning;
    private LanguageConfig languageConfig;
    private ChatFormatListener chatFormatListener;
    private JoinLeaveMessageListener joinLeaveMessageListener;
    private PrefixSyncService prefixSyncService;
    private MsgCommand msgCommand;

    @Override
    public void onEnable() {
        // Bewaar de standaard config als die nog niet bestaat.
        saveDefaultConfig();
        // Loaded before any listener is registered, so systemPrefix is set before prefixMsg can be
        // called.
        languageConfig = new LanguageConfig(this, "lang");
        systemPrefix = languageConfig.getPluginPrefix();
        registerChatFormat();
        registerJoinLeaveMessages();
        registerPrefixSync();
        // Registreer /msg en de /chatplugin commands.
        registerMsgCommand();
        registerChatPluginCommand();

        registerVersionWarning();
        scheduleVersionCheck();
    }

    @Override
    public void onDisable() {
        // Null when enabling stopped before registerPrefixSync ran, so there is nothing to shut
        // down.
        if (prefixSyncService != null) {
            prefixSyncService.shutdown();
        }
    }

    /**
     * Registreert de chat-event listener die prefixen toepast en de chat kan blokkeren.
     */
    private void registerChatFormat() {
        chatFormatListener = new ChatFormatListener(this, getConfig(), getLogger());
        getServer().getPluginManager().registerEvents(chatFormatListener, this);
    }

    private void registerJoinLeaveMessages() {
        joinLeaveMessageListener = new JoinLeaveMessageListener(this, getConfig());
        getServer().getPluginManager().registerEvents(joinLeaveMessageListener, this);
    }

    private void registerPrefixSync() {
        prefixSyncService = new PrefixSyncService(this);
        // Configuration is loaded before the service is registered, so its first events already
        // see the current prefixes.
        prefixSyncService.reload(getConfig(), getLogger());
        getServer().getPluginManager().registerEvents(prefixSyncService, this);
    }

    /**
     * Registreert de opdracht en tab-completer voor {@code /msg}.
     */
    private void registerMsgCommand() {
        msgCommand = new MsgCommand(getServer(), this);
        var command = getCommand("msg");
        // getCommand returns null when plugin.yml does not declare the command; the plugin logs
        // this and keeps running without /msg.
        if (command == null) {
            getLogger().severe("Command 'msg' is niet gedefinieerd in plugin.yml.");
            return;
        }
        command.setExecutor(msgCommand);
        command.setTabCompleter(msgCommand);
    }

    /**
     * Registreert {@code /chatplugin} met listener, executor en tab-completer.
     */
    private void registerChatPluginCommand() {
        ChatPluginCommand command = new ChatPluginCommand(this);
        // The command object is also registered as an event listener, besides acting as executor
        // and tab completer.
        getServer().getPluginManager().registerEvents(command, this);
        var pluginCommand = getCommand("chatplugin");
        if (pluginCommand == null) {
            getLogger().severe("Command 'chatplugin' is niet gedefinieerd in plugin.yml.");
            return;
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);
    }

    /**
     * Registreert een listener die op oudere versies waarschuwt bij op-joins.
     */
    private void registerVersionWarning() {
        getServer().getPluginManager().registerEvents(new VersionWarningListener(this), this);
    }

    /**
     * Plant een asynchrone versiecheck in en stuurt een waarschuwing naar ops als de versie afwijkt.
     */
    private void scheduleVersionCheck() {
        // Lees de versie die in plugin.yml staat.
        String pluginVersion = getDescription().getVersion();
        // The HTTP call runs off the main thread, so a slow or unreachable server never stalls the
        // server tick.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Vraag de laatste versie op het server-adres.
            VersionCheckResult result = fetchRemoteVersion(VERSION_CHECK_URL);
            // Als het controleren mislukt, log dan een waarschuwing.
            if (!result.success()) {
                // A failed check only logs its message; versionWarning stays null and no one is
                // warned.
                getLogger().warning(result.message());
                return;
            }
            // Als de versie gelijk is, doe dan niets.
            if (pluginVersion.equals(result.remoteVersion())) {
                // This is an exact string match, so any difference counts as outdated, including a
                // remote version that is older or written differently.
                return;
            }
            // Bouw de waarschuwing voor ops met de downloadlink.
            Component warning = LEGACY_SERIALIZER.deserialize(OUTDATED_WARNING_MESSAGE);
            // Stored so operators who join later also receive it through VersionWarningListener.
            versionWarning = warning;
            // Stuur de waarschuwing in de server-tick.
            getServer().getScheduler().runTask(this, () -> {
                if (!isEnabled()) {
                    return;
                }
                for (Player player : getServer().getOnlinePlayers()) {
                    if (player.isOp()) {
                        player.sendMessage(warning);
                    }
                }
            });
        });
    }

    /**
     * Vraagt de remote versie op met een korte timeout.
     *
     * @param checkUrl versieserver-URL
     * @return resultaat inclusief opgehaalde versie
     */
    private VersionCheckResult fetchRemoteVersion(String checkUrl) {
        HttpRequest request;
        try {
            // URI.create and newBuilder throw IllegalArgumentException for bad syntax or an
            // unsupported scheme, which is reported as an invalid URL.
            request = HttpRequest.newBuilder(URI.create(checkUrl))
                    .GET()
                    .timeout(HTTP_TIMEOUT)
                    .build();
        } catch (IllegalArgumentException e) {
            return new VersionCheckResult(false, null, "Version check URL is invalid.");
        }

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 is accepted. The client does not follow redirects by default, so a 3xx
            // response is also reported as a failure.
            if (response.statusCode() != 200) {
                return new VersionCheckResult(
                        false,
                        null,
                        "Version check failed: HTTP " + response.statusCode() + " from " + checkUrl
                );
            }
            String body = response.body();
            if (body == null) {
                return new VersionCheckResult(false, null, "Version check returned empty response.");
            }
            // For a body "\n  X\nnotes", strip gives "X\nnotes" and the split on any line break
            // (\R) below yields "X".
            String remoteVersion = body.strip();
            if (remoteVersion.isEmpty()) {
                return new VersionCheckResult(false, null, "Version check returned empty version.");
            }
            // Gebruik de eerste regel als versie.
            String firstLine = remoteVersion.split("\\R", 2)[0].trim();
            if (firstLine.isEmpty()) {
                return new VersionCheckResult(false, null, "Version check returned empty version.");
            }
            return new VersionCheckResult(true, firstLine, "OK");
        } catch (IOException e) {
            return new VersionCheckResult(false, null, "Could not reach version server: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
            return new VersionCheckResult(false, null, "Version check interrupted.");
        }
    }

    /**
     * Controleert of de licentie in de geldige lijst voorkomt (regel voor regel).
     *
     * @param licenseKey sleutel van deze server
     * @param body       inhoud van de licentielijst
     * @return true als de sleutel is gevonden
     */
    private boolean isLicenseListed(String licenseKey, String body) {
        // Controleer exacte overeenkomst per regel.
        return body.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .anyMatch(line -> line.equals(licenseKey));
    }

    /**
     * Toont of de chat aan staat.
     *
     * @return true als de chat mag
     */
    public boolean isChatEnabled() {
        return chatEnabled;
    }

    /**
     * Zet de chatstatus aan of uit.
     *
     * @param chatEnabled true om de chat aan te zetten
     */
    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    /**
     * Bouwt een bericht met het systeemprefix.
     *
     * @param message boodschap zonder prefix
     * @return complete component inclusief prefix
     */
    public Component prefixMsg(String message) {
        // Prefix and message are parsed as one string, so colour codes left open at the end of the
        // prefix carry on into the message.
        return LEGACY_SERIALIZER.deserialize(systemPrefix + message);
    }

    /**
     * Geeft de geladen taalbestanden terug.
     */
    public LanguageConfig getLanguageConfig() {
        return languageConfig;
    }

    /**
     * Package-private for the join listener; returns null until a differing version was found.
     */
    Component getVersionWarning() {
        return versionWarning;
    }

    void reloadPlugin(CommandSender sender) {
        // Runs first so every later getConfig call returns the data just read from disk; unsaved
        // in-memory prefix changes are lost here.
        reloadConfig();
        languageConfig = new LanguageConfig(this, "lang");
        systemPrefix = languageConfig.getPluginPrefix();
        if (chatFormatListener != null) {
            chatFormatListener.reload(getConfig(), getLogger());
        }
        if (joinLeaveMessageListener != null) {
            joinLeaveMessageListener.reload(getConfig());
        }
        if (prefixSyncService != null) {
            prefixSyncService.reload(getConfig(), getLogger());
        }
        // Sent after the reload, so the confirmation already uses the newly loaded system prefix.
        sender.sendMessage(prefixMsg("&eReload complete."));
    }

    /**
     * Only the chat formatter reads player prefixes, so only it is rebuilt after a change to the
     * prefix store.
     */
    void refreshPrefixConfig() {
        if (chatFormatListener != null) {
            chatFormatListener.reload(getConfig(), getLogger());
        }
    }

    /**
     * Values are normalised the same way as in the setters, so replacePlayerPrefixes can compare
     * this snapshot directly. The LinkedHashMap keeps config key order, and invalid UUID keys are
     * logged and left out.
     */
    Map<UUID, String> getPlayerPrefixSnapshot() {
        ConfigurationSection section = getConfig().getConfigurationSection(PLAYER_PREFIXES_PATH);
        Map<UUID, String> prefixes = new LinkedHashMap<>();
        if (section == null) {
            return prefixes;
        }
        for (String key : section.getKeys(false)) {
            String prefix = section.getString(key, "");
            if (prefix == null || prefix.isBlank()) {
                continue;
            }
            try {
                prefixes.put(UUID.fromString(key), PrefixUtils.normalizePrefix(prefix));
            } catch (IllegalArgumentException ex) {
                getLogger().warning(() -> "chat-prefixes.player-prefixes heeft ongeldige UUID: " + key);
            }
        }
        return prefixes;
    }

    String getPlayerPrefix(UUID uuid) {
        // Returns null for a missing or blank entry and the normalised text otherwise, so callers
        // can compare it with a normalised new value.
        String prefix = getConfig().getString(PLAYER_PREFIXES_PATH + "." + uuid, "");
        if (prefix == null || prefix.isBlank()) {
            return null;
        }
        return PrefixUtils.normalizePrefix(prefix);
    }

    /**
     * A value that is blank after normalisation becomes a removal. An unchanged value writes
     * nothing but still notifies sync when asked. With saveToDisk false the change exists only in
     * memory until the next saveConfig.
     */
    void setPlayerPrefix(UUID uuid, String prefix, boolean saveToDisk, boolean triggerSync) {
        String normalized = PrefixUtils.normalizePrefix(prefix);
        if (normalized.isBlank()) {
            removePlayerPrefix(uuid, saveToDisk, triggerSync);
            return;
        }

        String existing = getPlayerPrefix(uuid);
        if (normalized.equals(existing)) {
            if (triggerSync && prefixSyncService != null) {
                prefixSyncService.onLocalPrefixesChanged();
            }
            return;
        }

        // Rebuilding the chat formatter after the write makes the new prefix take effect on the
        // next chat message.
        getConfig().set(PLAYER_PREFIXES_PATH + "." + uuid, normalized);
        if (saveToDisk) {
            saveConfig();
        }
        refreshPrefixConfig();
        if (triggerSync && prefixSyncService != null) {
            prefixSyncService.onLocalPrefixesChanged();
        }
    }

    void removePlayerPrefix(UUID uuid, boolean saveToDisk, boolean triggerSync) {
        String path = PLAYER_PREFIXES_PATH + "." + uuid;
        // No entry at the path means there is nothing to remove; sync is still notified so the
        // other side can settle its state.
        if (getConfig().get(path) == null) {
            if (triggerSync && prefixSyncService != null) {
                prefixSyncService.onLocalPrefixesChanged();
            }
            return;
        }
        // Setting null deletes the key from the in-memory config.
        getConfig().set(path, null);
        if (saveToDisk) {
            saveConfig();
        }
        refreshPrefixConfig();
        if (triggerSync && prefixSyncService != null) {
            prefixSyncService.onLocalPrefixesChanged();
        }
    }

    /**
     * Replaces the whole prefix section. Blank values after normalisation are dropped, so such a
     * player ends up with no entry at all.
     */
    void replacePlayerPrefixes(Map<UUID, String> prefixes, boolean saveToDisk, boolean triggerSync) {
        Map<UUID, String> normalized = new LinkedHashMap<>();
        for (Map.Entry<UUID, String> entry : prefixes.entrySet()) {
            String value = PrefixUtils.normalizePrefix(entry.getValue());
            if (!value.isBlank()) {
                normalized.put(entry.getKey(), value);
            }
        }

        // Map.equals ignores order, so the same entries in a different order count as unchanged
        // and skip the write and the save.
        if (normalized.equals(getPlayerPrefixSnapshot())) {
            if (triggerSync && prefixSyncService != null) {
                prefixSyncService.onLocalPrefixesChanged();
            }
            return;
        }

        Map<String, Object> serialized = new LinkedHashMap<>();
        for (Map.Entry<UUID, String> entry : normalized.entrySet()) {
            // UUIDs are written as strings, the form the config loaders parse back with
            // UUID.fromString.
            serialized.put(entry.getKey().toString(), entry.getValue());
        }
        // An empty result removes the whole section rather than leaving an empty map behind. A
        // plain set would store the map as a value, not a section that the prefix readers find.
        if (serialized.isEmpty()) {
            getConfig().set(PLAYER_PREFIXES_PATH, null);
        } else {
            getConfig().createSection(PLAYER_PREFIXES_PATH, serialized);
        }
        if (saveToDisk) {
            saveConfig();
        }
        refreshPrefixConfig();
        if (triggerSync && prefixSyncService != null) {
            prefixSyncService.onLocalPrefixesChanged();
        }
    }

    /**
     * Resultaat van een licentiecontrole.
     *
     * @param allowed true als de server is goedgekeurd
     * @param reason  verklaring voor het resultaat
     */
    private record VerificationResult(boolean allowed, String reason) {
    }

    /**
     * Resultaat van de remote versiecontrole.
     *
     * @param success      true als de opgehaalde versie gebruikt kan worden
     * @param remoteVersion opgehaalde versie (alleen als success true is)
     * @param message      statusbericht voor logs
     */
    private record VersionCheckResult(boolean success, String remoteVersion, String message) {
    }

    /**
     * Stuurt een waarschuwingsbericht naar ops bij join.
     *
     * <p>De melding wordt alleen getoond als de versiecheck een afwijkende versie vond.</p>
     */
    private static final class VersionWarningListener implements Listener {
        /**
         * Read at join time for getVersionWarning, which the async version check may have set in
         * the meantime.
         */
        private final ChatPlugin plugin;

        private VersionWarningListener(ChatPlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * Stuurt de waarschuwing naar ops als die is ingesteld.
         *
         * @param event join-event
         */
        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            // Only operators are warned; others return at once without reading the warning.
            if (!event.getPlayer().isOp()) {
                return;
            }
            Component warning = plugin.getVersionWarning();
            // Null means no differing version was found, or the check has not finished yet.
            if (warning != null) {
                event.getPlayer().sendMessage(warning);
            }
        }
    }
}
