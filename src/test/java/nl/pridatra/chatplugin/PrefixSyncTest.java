/*
 * Checks prefix sync and the version warning against a local HTTP service made by WebStandIn,
 * which each test creates first from a token and a version string. The start helpers then write a
 * prefix-sync config pointing at that service, enable the plugin and settle the first sync. store
 * and webRequest let the test change or read the service's collection as another server would.
 * settle waits for background tasks and runs one tick, so results handed to the main thread take
 * effect. stop closes the server and then the web service.
 */
package nl.pridatra.chatplugin;

import static nl.pridatra.chatplugin.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.web.WebStandIn;

/**
 * Jobs 13 and 14: prefix sync and the version warning, against the web stand-in.
 */
class PrefixSyncTest {
    /**
     * The service and the config share this token, so requests are accepted. One test passes a
     * different token to get HTTP 401.
     */
    private static final String TOKEN = "geheim";
    /**
     * Sent to operators only, when the fetched version differs from the plugin's.
     */
    private static final String WARNING = "&4Deze server gebruikt een verouderde versie van ChatPlugin!";

    @TempDir
    Path folder;
    private WebStandIn web;
    private TestServer server;

    @AfterEach
    void stop() {
        server.close();
        web.stop();
    }

    /**
     * Starts with prefix-sync on and lets the first sync finish; returns what was printed.
     */
    private List<String> start(String token, String allPrefixesUrl, String extraConfig) throws Exception {
        // server-id contains a space to show that it is URL-encoded, as "survival+1" in the logged
        // URL. A 10 second interval is 200 ticks at 20 ticks a second, which is what the
        // timed-sync test runs.
        server = new TestServer(folder);
        server.write("config.yml", """
                prefix-sync:
                  enabled: true
                  server-id: survival 1
                  auth-token: '%s'
                  all-prefixes-url: %s
                  player-prefix-url: http://127.0.0.1:%d/prefixes/{uuid}?server={server}&player={player}
                  sync-interval-seconds: 10
                """.formatted(token, allPrefixesUrl, web.syncPort()) + extraConfig);
        // The settled output is appended, so log lines from the first sync, such as the
        // invalid-JSON warning, are among the returned lines.
        List<String> started = new ArrayList<>(server.start());
        started.addAll(server.settle());
        return started;
    }

    private void start(String extraConfig) throws Exception {
        start(TOKEN, "http://127.0.0.1:" + web.syncPort() + "/prefixes", extraConfig);
    }

    /**
     * Posts a collection to the web stand-in, or with no body reads it; returns the answer as
     * compact JSON.
     */
    private String webRequest(String postBody) throws Exception {
        // A builder without POST sends GET, so a null body reads the collection.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.syncPort() + "/prefixes"))
                .header("Authorization", "Bearer " + TOKEN);
        if (postBody != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        }
        // Parsing and printing again gives compact JSON, so comparisons do not depend on the
        // service's whitespace.
        return JsonParser.parseString(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body()).toString();
    }

    /**
     * Replaces the web stand-in's collection with one prefix, as another server's upload would.
     */
    private void store(String name, String prefix) throws Exception {
        // The body names the sending server and maps each UUID to a prefix. The whole stored
        // collection is replaced.
        webRequest("{\"server\":\"lobby\",\"prefixes\":{\"" + uuid(name) + "\":\"" + prefix + "\"}}");
    }

    @Test
    void firstSyncDownloadsIntoAnEmptyLocalStore() throws Exception {
        web = new WebStandIn(0, TOKEN, null);
        // The collection is filled before the server starts, while the local store is empty, so
        // the first sync downloads.
        store("Bob", "&6[Web]");
        start("");
        // The downloaded prefix is saved locally with "&r " added.
        assertEquals("&6[Web]&r ", server.read("config.yml").getString("chat-prefixes.player-prefixes." + uuid("Bob")));
        assertTrue(server.run("join Bob", "chat Bob hoi").contains("[console] &6[Web]&r Bob: hoi"));
    }

    @Test
    void firstSyncUploadsLocalPrefixesAndEachLocalChange() throws Exception {
        web = new WebStandIn(0, TOKEN, null);
        start("chat-prefixes:\n  player-prefixes:\n    " + uuid("Bob") + ": '&b[Bob]'\n");
        // Local prefixes were present at the first sync, so they were uploaded. The stored
        // collection keeps no server field.
        assertEquals("{\"prefixes\":{\"" + uuid("Bob") + "\":\"&b[Bob]&r \"}}", webRequest(null));
        server.run("join Carol", "chatplugin prefix player set Carol &d[Roos]");
        server.settle();
        // A prefix set by command after start is uploaded too, and the service then holds both
        // players.
        assertEquals("{\"prefixes\":{\"" + uuid("Bob") + "\":\"&b[Bob]&r \",\"" + uuid("Carol") + "\":\"&d[Roos]&r \"}}", webRequest(null));
    }

    @Test
    void timedSyncAppliesAChangeMadeOnTheServer() throws Exception {
        web = new WebStandIn(0, TOKEN, null);
        start("");
        server.run("join Bob", "join Carol");
        store("Bob", "&6[Web]");
        // 200 ticks is one sync interval. settle then lets the download finish and be applied.
        server.tick(200);
        server.settle();
        assertTrue(server.run("chat Bob hoi").contains("[console] &6[Web]&r Bob: hoi"));
        // A later local change keeps the downloaded prefixes.
        server.run("chatplugin prefix player set Carol &d[Roos]");
        assertTrue(server.run("chat Bob hoi").contains("[console] &6[Web]&r Bob: hoi"));
        server.settle();
        // Disabling stops the sync timer; a timer left running would fail on the stopped server.
        server.close();
        // No lines at all after the close means no sync task ran.
        assertEquals(List.of(), server.tick(400));
    }

    @Test
    void joiningPlayerGetsTheStoredPrefixAndNoneOn404() throws Exception {
        web = new WebStandIn(0, TOKEN, null);
        start("");
        store("Carol", "&d[Roos]");
        server.run("join Carol", "join Dan");
        // Dan's lookup gets a 404, which prints nothing, unlike the 401 case.
        assertEquals(List.of(), server.settle());
        assertTrue(server.run("chat Carol hoi").contains("[console] &d[Roos]&r Carol: hoi"));
        // Dan has no prefix but gets the plugin's "name: message" form, because Carol has one.
        assertTrue(server.run("chat Dan hoi").contains("[console] Dan: hoi"));
    }

    @Test
    void httpErrorsAndInvalidJsonAreOnlyLogged() throws Exception {
        web = new WebStandIn(0, TOKEN, "9.9.9");
        // The version file is no JSON collection, and the sync stand-in refuses the wrong token.
        List<String> started = start("verkeerd", "https://versions.example/chatplugin-version.txt", "");
        assertTrue(started.contains("[WARNING] [ChatPlugin] Prefix-sync download gaf ongeldige JSON terug: "
                + "Verwachtte een JSON object voor prefix-collectie."));
        server.run("join Bob");
        // The refused lookup is logged with its full URL, including the encoded server id.
        assertEquals(List.of("[WARNING] [ChatPlugin] Kon prefix voor Bob niet ophalen: HTTP 401 van http://127.0.0.1:" + web.syncPort()
                + "/prefixes/" + uuid("Bob") + "?server=survival+1&player=Bob"), server.settle());
        // Nothing was loaded, so chat keeps the server's own form.
        assertTrue(server.run("chat Bob hoi").contains("[console] <Bob> hoi"));
    }

    @Test
    void differentVersionWarnsOperatorsOnlineAndJoiningLater() throws Exception {
        web = new WebStandIn(0, TOKEN, "9.9.9");
        // No prefix-sync config is written here; only the start-up version check talks to the
        // service.
        server = new TestServer(folder);
        server.start();
        server.run("join Admin op", "join Bob");
        // One tick delivers the warning from the finished version check to online operators, and
        // Bob, no operator, gets nothing.
        List<String> warned = server.tick(1);
        assertTrue(warned.contains("[Admin] " + WARNING));
        assertTrue(warned.stream().noneMatch(line -> line.startsWith("[Bob]")));
        // An operator who joins after the check is warned on joining.
        assertTrue(server.run("join Carol op").contains("[Carol] " + WARNING));
    }

    @Test
    void sameVersionOrAFailedCheckWarnsNobody() throws Exception {
        web = new WebStandIn(0, TOKEN, null);
        server = new TestServer(folder);
        // A null version makes the check end with HTTP 404, which is only logged.
        assertTrue(server.start().contains("[WARNING] [ChatPlugin] Version check failed: HTTP 404 from https://versions.example/chatplugin-version.txt"));
        assertEquals(List.of("[Admin] &eAdmin joined the game", "[console] &eAdmin joined the game"), server.run("join Admin op"));
        String version = server.version();
        server.close();
        web.stop();
        // The service now reports the plugin's own version, and the second server reuses the same
        // folder and files.
        web = new WebStandIn(0, TOKEN, version);
        server = new TestServer(folder);
        // A matching version logs nothing beyond the enabling line, and neither a tick nor an
        // operator's join brings a warning.
        assertEquals(List.of("[INFO] Enabling ChatPlugin v" + version), server.start());
        assertEquals(List.of(), server.tick(1));
        assertEquals(List.of("[Admin] &eAdmin joined the game", "[console] &eAdmin joined the game"), server.run("join Admin op"));
    }
}
