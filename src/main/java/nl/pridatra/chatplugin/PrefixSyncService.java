/*
 * Keeps player prefixes in sync with a remote HTTP service configured under "prefix-sync". A
 * main-thread timer alternates between uploading the full local prefix map while local changes are
 * pending (dirty) and otherwise downloading and replacing it. Player joins additionally fetch that
 * player's single prefix. Network calls run asynchronously, and results are applied back on the
 * main thread only if localRevision still matches the value captured before the request, so stale
 * responses never overwrite newer local edits. reload() must run for sync to start, since settings
 * begin disabled.
 */
package nl.pridatra.chatplugin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

public final class PrefixSyncService implements Listener {
    private static final String ROOT_PATH = "prefix-sync";
    private static final String ENABLED_PATH = ROOT_PATH + ".enabled";
    private static final String SERVER_ID_PATH = ROOT_PATH + ".server-id";
    private static final String AUTH_TOKEN_PATH = ROOT_PATH + ".auth-token";
    private static final String ALL_PREFIXES_URL_PATH = ROOT_PATH + ".all-prefixes-url";
    private static final String PLAYER_PREFIX_URL_PATH = ROOT_PATH + ".player-prefix-url";
    private static final String SYNC_INTERVAL_PATH = ROOT_PATH + ".sync-interval-seconds";
    private static final String REQUEST_TIMEOUT_PATH = ROOT_PATH + ".request-timeout-seconds";

    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);

    private final ChatPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * Guards the shared upload/download path so at most one bulk request runs at a time;
     * per-player lookups do not take it.
     */
    private final AtomicBoolean syncRequestInFlight = new AtomicBoolean(false);
    /**
     * Incremented on every local change; async work captures it and compares it again before
     * applying or clearing anything.
     */
    private final AtomicLong localRevision = new AtomicLong(0);

    private volatile HttpClient httpClient;
    private volatile SyncSettings settings = SyncSettings.disabled();
    private volatile BukkitTask syncTask;
    /**
     * Set when local prefixes changed but no successful upload of that revision has finished yet;
     * while set, downloads are skipped.
     */
    private volatile boolean dirty;

    public PrefixSyncService(ChatPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = createHttpClient(DEFAULT_TIMEOUT);
    }

    /**
     * The HTTP client is rebuilt each time so the configured timeout also becomes the connect
     * timeout. The initial sync fires only on a disabled-to-enabled transition; a reload that
     * stays enabled just restarts the timer.
     */
    public void reload(FileConfiguration config, Logger logger) {
        SyncSettings previous = this.settings;
        SyncSettings updated = SyncSettings.fromConfig(config, logger);
        this.settings = updated;
        this.httpClient = createHttpClient(updated.requestTimeout());

        if (!updated.enabled()) {
            dirty = false;
            cancelSyncTask();
            return;
        }

        restartSyncTask(updated);
        if (!previous.enabled()) {
            triggerInitialSync();
        }
    }

    public void shutdown() {
        cancelSyncTask();
    }

    /**
     * If another request is in flight, the upload is skipped here, but dirty stays set, so the
     * next timer tick uploads instead.
     */
    public void onLocalPrefixesChanged() {
        SyncSettings current = settings;
        if (!current.enabled()) {
            return;
        }
        localRevision.incrementAndGet();
        dirty = true;
        scheduleUploadNow(current);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        SyncSettings current = settings;
        if (!current.enabled()) {
            return;
        }

        String playerUrl = current.resolvePlayerUrl(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        if (playerUrl == null) {
            return;
        }

        UUID playerId = event.getPlayer().getUniqueId();
        String playerName = event.getPlayer().getName();
        // Captured before the async fetch; a local change made while waiting causes the fetched
        // prefix to be discarded.
        long expectedRevision = localRevision.get();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> fetchAndApplyPlayerPrefix(current, playerUrl, playerId, playerName, expectedRevision));
    }

    /**
     * With no local prefixes the remote copy is pulled; otherwise local data is treated as newer
     * and pushed.
     */
    private void triggerInitialSync() {
        SyncSettings current = settings;
        if (!current.enabled()) {
            return;
        }

        if (plugin.getPlayerPrefixSnapshot().isEmpty()) {
            scheduleDownloadNow(current);
        } else {
            localRevision.incrementAndGet();
            dirty = true;
            scheduleUploadNow(current);
        }
    }

    private void restartSyncTask(SyncSettings current) {
        cancelSyncTask();
        // 20 ticks per second. For example, 60 s gives 1200 ticks, and the 20-tick floor guards
        // values below one second.
        long intervalTicks = Math.max(20L, current.syncIntervalSeconds() * 20L);
        syncTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::runScheduledSync, intervalTicks, intervalTicks);
    }

    /**
     * The field is cleared before cancel so that a concurrent reader cannot pick up the dying
     * task.
     */
    private void cancelSyncTask() {
        BukkitTask task = syncTask;
        syncTask = null;
        if (task != null) {
            task.cancel();
        }
    }

    private void runScheduledSync() {
        SyncSettings current = settings;
        if (!current.enabled()) {
            return;
        }
        if (dirty) {
            scheduleUploadNow(current);
        } else {
            scheduleDownloadNow(current);
        }
    }

    private void scheduleUploadNow(SyncSettings current) {
        if (!syncRequestInFlight.compareAndSet(false, true)) {
            return;
        }

        // Revision and snapshot are taken together on the calling thread, so the upload can later
        // prove which revision it carried.
        long revision = localRevision.get();
        Map<UUID, String> snapshot = plugin.getPlayerPrefixSnapshot();
        // Serialized with the same "prefixes" key that extractPrefixObject looks for first on
        // download.
        String payload = gson.toJson(new PrefixCollectionPayload(current.serverId(), snapshot));

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> uploadAllPrefixes(current, payload, revision));
    }

    private void scheduleDownloadNow(SyncSettings current) {
        if (!syncRequestInFlight.compareAndSet(false, true)) {
            return;
        }

        long expectedRevision = localRevision.get();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> downloadAllPrefixes(current, expectedRevision));
    }

    private void uploadAllPrefixes(SyncSettings current, String payload, long revision) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(current.allPrefixesUrl()))
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .timeout(current.requestTimeout())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json");
            applyAuthorization(current, builder);

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any non-2xx status leaves dirty set, which causes a retry on the next tick.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                plugin.getLogger().warning("Prefix-sync upload mislukt: HTTP " + response.statusCode() + " van " + current.allPrefixesUrl());
                return;
            }

            // dirty is cleared only if nothing changed during the request. The check and the clear
            // run on the main thread, where local changes happen, so none can land between them.
            // On failure it stays set and the next scheduled run retries.
            runOnMainThread(() -> {
                if (localRevision.get() == revision) {
                    dirty = false;
                }
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Prefix-sync all-prefixes-url is ongeldig: " + current.allPrefixesUrl());
        } catch (IOException e) {
            plugin.getLogger().warning("Kon prefixes niet uploaden naar de webserver (" + current.allPrefixesUrl() + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Prefix-sync upload onderbroken.");
        } finally {
            // Released on every exit path; otherwise all later bulk syncs would be blocked
            // forever.
            syncRequestInFlight.set(false);
        }
    }

    private void downloadAllPrefixes(SyncSettings current, long expectedRevision) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(current.allPrefixesUrl()))
                    .GET()
                    .timeout(current.requestTimeout())
                    .header("Accept", "application/json");
            applyAuthorization(current, builder);

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            Map<UUID, String> remotePrefixes;
            // 204 and 404 are read as an empty remote collection rather than as errors, so they
            // still reach replacePlayerPrefixes.
            if (response.statusCode() == 200) {
                remotePrefixes = parsePrefixCollection(response.body());
            } else if (response.statusCode() == 204 || response.statusCode() == 404) {
                remotePrefixes = Map.of();
            } else {
                plugin.getLogger().warning("Prefix-sync download mislukt: HTTP " + response.statusCode() + " van " + current.allPrefixesUrl());
                return;
            }

            runOnMainThread(() -> {
                // A pending local change or any revision bump during the request means the remote
                // data is older than local, so it is dropped.
                if (dirty) {
                    return;
                }
                if (localRevision.get() != expectedRevision) {
                    return;
                }
                plugin.replacePlayerPrefixes(remotePrefixes, true, false);
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Prefix-sync all-prefixes-url is ongeldig: " + current.allPrefixesUrl());
        } catch (IOException e) {
            plugin.getLogger().warning("Kon prefixes niet ophalen van de webserver (" + current.allPrefixesUrl() + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Prefix-sync download onderbroken.");
        } catch (JsonParseException e) {
            plugin.getLogger().warning("Prefix-sync download gaf ongeldige JSON terug: " + e.getMessage());
        } finally {
            syncRequestInFlight.set(false);
        }
    }

    private void fetchAndApplyPlayerPrefix(SyncSettings current, String playerUrl, UUID playerId, String playerName, long expectedRevision) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(playerUrl))
                    .GET()
                    .timeout(current.requestTimeout())
                    .header("Accept", "application/json");
            applyAuthorization(current, builder);

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // No remote prefix for this player is normal and is not logged.
            if (response.statusCode() == 204 || response.statusCode() == 404) {
                return;
            }
            if (response.statusCode() != 200) {
                plugin.getLogger().warning("Kon prefix voor " + playerName + " niet ophalen: HTTP " + response.statusCode() + " van " + playerUrl);
                return;
            }

            String remotePrefix = parseSinglePrefix(response.body());
            // A blank remote value never clears an existing local prefix.
            if (remotePrefix == null || remotePrefix.isBlank()) {
                return;
            }

            runOnMainThread(() -> {
                if (localRevision.get() != expectedRevision) {
                    return;
                }
                plugin.setPlayerPrefix(playerId, remotePrefix, false, false);
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Prefix-sync player-prefix-url is ongeldig: " + playerUrl);
        } catch (IOException e) {
            plugin.getLogger().warning("Kon prefix voor " + playerName + " niet ophalen (" + playerUrl + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Prefix-sync lookup voor " + playerName + " onderbroken.");
        } catch (JsonParseException e) {
            plugin.getLogger().warning("Prefix-sync lookup voor " + playerName + " gaf ongeldige JSON terug: " + e.getMessage());
        }
    }

    /**
     * The second check covers a plugin disable that happens between scheduling and execution.
     */
    private void runOnMainThread(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!plugin.isEnabled()) {
                return;
            }
            task.run();
        });
    }

    /**
     * A null, zero or negative timeout falls back to 5 seconds.
     */
    private HttpClient createHttpClient(Duration connectTimeout) {
        Duration effectiveTimeout = connectTimeout == null || connectTimeout.isZero() || connectTimeout.isNegative()
                ? DEFAULT_TIMEOUT
                : connectTimeout;
        return HttpClient.newBuilder().connectTimeout(effectiveTimeout).build();
    }

    private void applyAuthorization(SyncSettings current, HttpRequest.Builder builder) {
        // The header is added only when a non-blank token is set; fromConfig already turns a blank
        // token into null.
        if (current.authToken() != null && !current.authToken().isBlank()) {
            builder.header("Authorization", "Bearer " + current.authToken());
        }
    }

    /**
     * Entries whose values are not strings are skipped silently; keys that are not UUIDs are
     * logged and skipped; prefixes that are blank after normalizing are dropped. LinkedHashMap
     * keeps the response's key order.
     */
    private Map<UUID, String> parsePrefixCollection(String body) {
        if (body == null || body.isBlank()) {
            return Map.of();
        }

        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) {
            throw new JsonParseException("Verwachtte een JSON object voor prefix-collectie.");
        }

        JsonObject object = root.getAsJsonObject();
        JsonObject source = extractPrefixObject(object);
        Map<UUID, String> prefixes = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                continue;
            }
            try {
                UUID uuid = UUID.fromString(entry.getKey());
                String normalized = PrefixUtils.normalizePrefix(value.getAsString());
                if (!normalized.isBlank()) {
                    prefixes.put(uuid, normalized);
                }
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Prefix-sync download bevat ongeldige UUID: " + entry.getKey());
            }
        }

        return prefixes;
    }

    /**
     * Accepts a wrapped form such as {"prefixes":{"<uuid>":"[VIP]"}}, checking the three wrapper
     * names in order, and otherwise treats the root itself as the UUID-to-prefix map.
     */
    private JsonObject extractPrefixObject(JsonObject object) {
        if (object.has("prefixes") && object.get("prefixes").isJsonObject()) {
            return object.getAsJsonObject("prefixes");
        }
        if (object.has("player-prefixes") && object.get("player-prefixes").isJsonObject()) {
            return object.getAsJsonObject("player-prefixes");
        }
        if (object.has("playerPrefixes") && object.get("playerPrefixes").isJsonObject()) {
            return object.getAsJsonObject("playerPrefixes");
        }
        return object;
    }

    /**
     * Accepts a bare JSON string, JSON null, or an object such as {"prefix":"&a[VIP]"};
     * "playerPrefix" is read only when "prefix" is absent.
     */
    private String parseSinglePrefix(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }

        JsonElement root = JsonParser.parseString(body);
        if (root.isJsonNull()) {
            return null;
        }
        if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isString()) {
            return PrefixUtils.normalizePrefix(root.getAsString());
        }
        if (!root.isJsonObject()) {
            throw new JsonParseException("Verwachtte een JSON object of string voor speler-prefix.");
        }

        JsonObject object = root.getAsJsonObject();
        JsonElement prefixElement = object.has("prefix") ? object.get("prefix") : object.get("playerPrefix");
        if (prefixElement == null || prefixElement.isJsonNull()) {
            return null;
        }
        return PrefixUtils.normalizePrefix(prefixElement.getAsString());
    }

    /**
     * Immutable snapshot that is swapped whole on reload, so each async task keeps the settings it
     * started with.
     */
    private record SyncSettings(
            boolean enabled,
            String serverId,
            String authToken,
            String allPrefixesUrl,
            String playerPrefixUrl,
            long syncIntervalSeconds,
            Duration requestTimeout
    ) {
        /**
         * Default state before any reload; the 60 s interval and "default" server id match the
         * fromConfig defaults.
         */
        private static SyncSettings disabled() {
            return new SyncSettings(false, "default", null, null, null, 60L, DEFAULT_TIMEOUT);
        }

        /**
         * Both URLs are required; if either is missing, sync is disabled with a warning. The
         * interval is floored at 10 s and the timeout at 1 s, so sync-interval-seconds: 3 becomes
         * 10.
         */
        private static SyncSettings fromConfig(FileConfiguration config, Logger logger) {
            boolean enabled = config.getBoolean(ENABLED_PATH, false);
            if (!enabled) {
                return disabled();
            }

            String allPrefixesUrl = normalize(config.getString(ALL_PREFIXES_URL_PATH, ""));
            String playerPrefixUrl = normalize(config.getString(PLAYER_PREFIX_URL_PATH, ""));
            if (allPrefixesUrl == null || playerPrefixUrl == null) {
                logger.warning("prefix-sync is ingeschakeld, maar all-prefixes-url of player-prefix-url ontbreekt. Prefix-sync is uitgeschakeld.");
                return disabled();
            }

            String serverId = normalize(config.getString(SERVER_ID_PATH, ""));
            if (serverId == null) {
                serverId = "default";
            }
            String authToken = normalize(config.getString(AUTH_TOKEN_PATH, ""));
            long intervalSeconds = Math.max(10L, config.getLong(SYNC_INTERVAL_PATH, 60L));
            long timeoutSeconds = Math.max(1L, config.getLong(REQUEST_TIMEOUT_PATH, DEFAULT_TIMEOUT.getSeconds()));

            return new SyncSettings(
                    true,
                    serverId,
                    authToken,
                    allPrefixesUrl,
                    playerPrefixUrl,
                    intervalSeconds,
                    Duration.ofSeconds(timeoutSeconds)
            );
        }

        /**
         * {uuid} is inserted as-is, while the name and server id are URL-encoded: "Steve Jr"
         * becomes "Steve+Jr".
         */
        private String resolvePlayerUrl(UUID playerId, String playerName) {
            if (playerPrefixUrl == null || playerPrefixUrl.isBlank()) {
                return null;
            }
            return playerPrefixUrl
                    .replace("{uuid}", playerId.toString())
                    .replace("{player}", encode(playerName))
                    .replace("{server}", encode(serverId));
        }

        /**
         * Empty or whitespace-only strings become null, which lets callers test presence with a
         * single null check.
         */
        private static String normalize(String value) {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }

        private static String encode(String value) {
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
        }
    }

    /**
     * Gson writes this as {"server": ..., "prefixes": {uuid: prefix}}.
     */
    private record PrefixCollectionPayload(String server, Map<UUID, String> prefixes) {
    }
}
