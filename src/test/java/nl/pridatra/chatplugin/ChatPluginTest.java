/*
 * Checks the enabled plugin by feeding console lines such as join, chat, tab, click and quit to a
 * TestServer. Each call returns the lines printed, tagged by who received them, such as "[Bob]" or
 * "[console]", and the assertions compare those lines and the YAML files the plugin saved. Each
 * test starts a fresh server in its own temporary folder, optionally writing config.yml first, and
 * the @AfterEach method closes it. The prefix-rule tests show that words after the name in a join
 * line act as that player's permissions, with op making the player an operator.
 */
package nl.pridatra.chatplugin;

import static nl.pridatra.chatplugin.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 12: the plugin enabled in the stand-in server, driven by console lines.
 */
class ChatPluginTest {
    /**
     * The default plugin prefix that leads system answers. Where lang.yml sets its own
     * plugin-prefix, that text appears instead, as the tests that write lang.yml show.
     */
    private static final String SYSTEM = "&8[&bChatPlugin&8] ";
    /**
     * Two permission rules in list order, a default prefix and a player prefix keyed by
     * uuid("Own"), the name-based UUID built from "OfflinePlayer:" plus the name. Rule order
     * matters: a player holding both permissions gets the first rule's prefix.
     */
    private static final String RULES = """
            chat-prefixes:
              rules:
              - permission: vip.rank
                prefix: '&a[VIP]'
              - permission: mod.rank
                prefix: '&9[Mod]'
              default-prefix: '&7[Speler]'
              player-prefixes:
                %s: '&b[Eigen]'
            """.formatted(uuid("Own"));

    /**
     * JUnit gives each test a fresh empty folder, so files saved in one test never reach another.
     * The plugin's files live under plugins/ChatPlugin inside it.
     */
    @TempDir
    Path folder;
    /**
     * Every test assigns this field before its first command, because stop closes it without a
     * null check.
     */
    private TestServer server;

    @AfterEach
    void stop() {
        // Stopping the server ends its scheduled tasks, so nothing from this test runs into the
        // next one.
        server.close();
    }

    /**
     * A null config writes no config.yml, so the plugin creates its default files. A given config
     * has to be written before start, because the plugin reads it when enabled.
     */
    private TestServer start(String config) throws Exception {
        server = new TestServer(folder);
        if (config != null) {
            server.write("config.yml", config);
        }
        server.start();
        return server;
    }

    /**
     * With no files present, enabling must create both config.yml and lang.yml.
     */
    @Test
    void enableWritesDefaultFilesAndRegistersCommands() throws Exception {
        start(null);
        assertTrue(Files.exists(server.file("config.yml")));
        assertTrue(Files.exists(server.file("lang.yml")));
        // Bob's join prints two lines, one to Bob and one to the console, so subList(2, 3) picks
        // the third line: the answer to the command.
        assertEquals(List.of("[Bob] " + SYSTEM + "&cJe hebt geen toestemming voor dit commando."),
                server.run("join Bob", "chat Bob /chatplugin").subList(2, 3));
        // A console sender cannot use /msg, so the players-only answer goes to the console.
        assertEquals(List.of("[console] " + SYSTEM + "&cAlleen spelers kunnen dit commando gebruiken."), server.run("msg Bob hoi"));
    }

    @Test
    void existingFilesAreKept() throws Exception {
        // Both files are written before start, unlike in the start helper, to prove that enabling
        // keeps existing files instead of replacing them.
        server = new TestServer(folder);
        server.write("config.yml", RULES);
        server.write("lang.yml", "plugin-prefix: '&5[Eigen] '\n");
        server.start();
        // A prefix written by hand is stored exactly as written. Prefixes set by command instead
        // gain a trailing "&r ".
        assertEquals("&a[VIP]", server.read("config.yml").getMapList("chat-prefixes.rules").get(0).get("prefix"));
        // The kept lang.yml has no no-permission key, so the key itself is shown.
        assertEquals(List.of("[Bob] &5[Eigen] no-permission"), server.run("join Bob", "chat Bob /chatplugin").subList(2, 3));
    }

    @Test
    void chatShowsPrefixAndNameToEveryViewer() throws Exception {
        // Only a default prefix is configured, so every player without a rule or a player prefix
        // gets it.
        start("chat-prefixes:\n  default-prefix: '&7[Speler]'\n");
        server.run("join Bob", "join Carol");
        // The same rendered line reaches the sender, the other player and the console. Its form is
        // prefix, "&r ", name, ": ", then the message.
        assertEquals(List.of("[Bob] &7[Speler]&r Bob: hoi", "[Carol] &7[Speler]&r Bob: hoi", "[console] &7[Speler]&r Bob: hoi"),
                server.run("chat Bob hoi"));
    }

    @Test
    void prefixOrderIsOwnThenFirstRuleThenDefault() throws Exception {
        start(RULES);
        // Own holds vip.rank but has a player prefix. Both lists mod.rank first on the join line,
        // yet rule order still decides.
        server.run("join Own vip.rank", "join Both mod.rank vip.rank", "join Mod mod.rank", "join Plain", "join Boss op");
        assertEquals("[console] &b[Eigen]&r Own: a", console(server.run("chat Own a")));
        // Both gets VIP because the vip.rank rule is listed before mod.rank in the config. The
        // order of Both's permissions does not count.
        assertEquals("[console] &a[VIP]&r Both: b", console(server.run("chat Both b")));
        assertEquals("[console] &9[Mod]&r Mod: c", console(server.run("chat Mod c")));
        assertEquals("[console] &7[Speler]&r Plain: d", console(server.run("chat Plain d")));
        // Operators hold every permission, so the first rule matches before any fallback.
        assertEquals("[console] &a[VIP]&r Boss: e", console(server.run("chat Boss e")));
    }

    @Test
    void operatorFallbackOnlyWithoutDefaultAndServerFormatWithoutAnyPrefix() throws Exception {
        // There are no rules and no default prefix, only a player prefix for a player who never
        // joins. So any prefix left for Boss and Plain can only come from fallbacks.
        start("chat-prefixes:\n  player-prefixes:\n    " + uuid("Other") + ": '&b[Ander]'\n");
        server.run("join Boss op", "join Plain");
        // An operator with no other prefix gets the "[&cStaff&r] " fallback.
        assertEquals("[console] [&cStaff&r] Boss: a", console(server.run("chat Boss a")));
        // Plain gets no prefix but still the plugin's "name: message" form, because a player
        // prefix is still configured.
        assertEquals("[console] Plain: b", console(server.run("chat Plain b")));
        // After the clear, no prefix of any kind is configured. Chat then falls back to the
        // server's own "<name> message" form.
        server.run("chatplugin prefix player clear");
        assertEquals("[console] <Boss> c", console(server.run("chat Boss c")));
    }

    @Test
    void toggleBlocksPlayersWithoutTogglePermission() throws Exception {
        start(null);
        server.run("join Mod chatplugin.toggle", "join Bob");
        // Turning the chat off is announced to both players and to the console.
        assertEquals(List.of("[Mod] " + SYSTEM + "&cDe chat staat nu uit.", "[Bob] " + SYSTEM + "&cDe chat staat nu uit.",
                "[console] " + SYSTEM + "&cDe chat staat nu uit."), server.run("chat Mod /chatplugin toggle"));
        // Bob lacks chatplugin.toggle, so his message is blocked. Only he sees the notice, and
        // nothing reaches the console.
        assertEquals(List.of("[Bob] " + SYSTEM + "&cDe chat staat momenteel uit."), server.run("chat Bob hoi"));
        // A holder of chatplugin.toggle can still chat while it is off. The default config sets no
        // prefixes, so the line has the server's own form.
        assertEquals("[console] <Mod> ik wel", console(server.run("chat Mod ik wel")));
        // contains is used because turning the chat back on is announced to every player and to
        // the console.
        assertTrue(server.run("chat Mod /chatplugin toggle").contains("[Bob] " + SYSTEM + "&aDe chat staat nu aan."));
        assertEquals("[console] <Bob> hoi", console(server.run("chat Bob hoi")));
    }

    @Test
    void helpAndNoPermissionAnswers() throws Exception {
        start(null);
        server.run("join Admin op", "join Bob");
        // The help lines carry no plugin prefix. Both a bare /chatplugin and an unknown subcommand
        // give this same list.
        List<String> help = List.of("[Admin] &eChatPlugin commands:", "[Admin] &7/chatplugin reload",
                "[Admin] &7/chatplugin prefix <add|remove|list|clear|default|player>");
        assertEquals(help, server.run("chat Admin /chatplugin"));
        assertEquals(help, server.run("chat Admin /chatplugin onbekend"));
        assertEquals(List.of("[Bob] " + SYSTEM + "&cJe hebt geen toestemming voor dit commando."), server.run("chat Bob /chatplugin reload"));
    }

    @Test
    void adminAndTogglePermissionsAreSeparate() throws Exception {
        start(null);
        // chatplugin.admin does not allow toggling, and chatplugin.toggle does not allow the admin
        // subcommands.
        server.run("join Admin chatplugin.admin", "join Mod chatplugin.toggle");
        assertEquals(List.of("[Admin] " + SYSTEM + "&cJe hebt geen toegang om de chat aan of uit te zetten."),
                server.run("chat Admin /chatplugin toggle"));
        assertEquals(List.of("[Mod] " + SYSTEM + "&cJe hebt geen toestemming voor dit commando."), server.run("chat Mod /chatplugin reload"));
        assertEquals(List.of("[Mod] " + SYSTEM + "&cJe hebt geen toestemming voor dit commando."),
                server.run("chat Mod /chatplugin prefix default &7[X]"));
        // The refused default-prefix change must not have been saved.
        assertFalse(server.read("config.yml").getString("chat-prefixes.default-prefix").contains("X"));
    }

    @Test
    void reloadReadsEditedConfigAndLanguageFile() throws Exception {
        start(null);
        server.run("join Bob");
        // The files are edited while the server runs. Nothing changes until reload.
        server.write("config.yml", "chat-prefixes:\n  default-prefix: '&6[Nieuw]'\njoin-leave-messages:\n  join-message: '&aHoi %player%'\n");
        server.write("lang.yml", "plugin-prefix: '&5[Herladen] '\n");
        // The reload answer already uses the new plugin-prefix, so lang.yml is read again before
        // the answer is sent.
        assertEquals(List.of("[console] &5[Herladen] &eReload complete."), server.run("chatplugin reload"));
        assertEquals("[console] &6[Nieuw]&r Bob: hoi", console(server.run("chat Bob hoi")));
        // The join template from the reloaded config.yml is used for a player who joins after the
        // reload.
        assertEquals("[console] &aHoi Carol", console(server.run("join Carol")));
    }

    @Test
    void prefixRulesAreAddedUpdatedRemovedSavedAndApplied() throws Exception {
        start(null);
        // Vip holds both permissions, so which prefix wins shows the current rule order.
        server.run("join Vip vip.rank mod.rank");
        assertEquals(List.of("[console] &aPrefix added for vip.rank."), server.run("chatplugin prefix add vip.rank &a[VIP]"));
        server.run("chatplugin prefix add mod.rank &9[Mod]");
        assertEquals("[console] &a[VIP]&r Vip: a", console(server.run("chat Vip a")));
        // Adding a permission that already has a rule updates it in place. Everything after the
        // permission is joined with spaces into the prefix, so "&e[Goud] VIP" stays whole.
        assertEquals(List.of("[console] &aPrefix updated for vip.rank."), server.run("chatplugin prefix add vip.rank &e[Goud] VIP"));
        // The updated rule keeps its first position, and saved prefixes gain a trailing "&r ".
        assertEquals(List.of(Map.of("permission", "vip.rank", "prefix", "&e[Goud] VIP&r "), Map.of("permission", "mod.rank", "prefix", "&9[Mod]&r ")),
                server.read("config.yml").getMapList("chat-prefixes.rules"));
        assertEquals("[console] &e[Goud] VIP&r Vip: b", console(server.run("chat Vip b")));
        assertEquals(List.of("[console] &aPrefix removed for vip.rank."), server.run("chatplugin prefix remove vip.rank"));
        // Removing the same permission a second time finds nothing.
        assertEquals(List.of("[console] &eNo prefix found for vip.rank."), server.run("chatplugin prefix remove vip.rank"));
        // With the vip.rank rule gone, Vip falls through to the mod.rank rule.
        assertEquals("[console] &9[Mod]&r Vip: c", console(server.run("chat Vip c")));
        // The list is numbered from 1. subList(0, 2) checks only the header and the one remaining
        // rule.
        assertEquals(List.of("[console] &ePrefix rules:", "[console] &71. mod.rank -> &9[Mod]&r "), server.run("chatplugin prefix list").subList(0, 2));
        server.run("chatplugin prefix clear");
        assertEquals(List.of(), server.read("config.yml").getMapList("chat-prefixes.rules"));
        // With the rules cleared and no other prefix set, chat uses the server's own form.
        assertEquals("[console] <Vip> d", console(server.run("chat Vip d")));
    }

    @Test
    void defaultPrefixIsSetAndCleared() throws Exception {
        start(null);
        server.run("join Bob");
        // The answer shows the prefix as saved, with "&r " added.
        assertEquals(List.of("[console] &aDefault prefix set to: &7[Speler]&r "), server.run("chatplugin prefix default &7[Speler]"));
        assertEquals("&7[Speler]&r ", server.read("config.yml").getString("chat-prefixes.default-prefix"));
        assertEquals("[console] &7[Speler]&r Bob: a", console(server.run("chat Bob a")));
        // The word None clears the default prefix. It is stored as an empty string rather than
        // removed, as the next line checks.
        assertEquals(List.of("[console] &aDefault prefix cleared."), server.run("chatplugin prefix default None"));
        assertEquals("", server.read("config.yml").getString("chat-prefixes.default-prefix"));
        assertEquals("[console] <Bob> b", console(server.run("chat Bob b")));
    }

    @Test
    void playerPrefixesAreSetListedRemovedAndCleared() throws Exception {
        start(null);
        server.run("join Bob");
        // Answers about a player name the player and their UUID in brackets.
        String bob = "Bob (" + uuid("Bob") + ")";
        assertEquals(List.of("[console] &aPlayer prefix set for " + bob + "."), server.run("chatplugin prefix player set Bob &b[Bob]"));
        // Player prefixes are saved under the player's UUID, not the name.
        assertEquals("&b[Bob]&r ", server.read("config.yml").getString("chat-prefixes.player-prefixes." + uuid("Bob")));
        assertEquals("[console] &b[Bob]&r Bob: a", console(server.run("chat Bob a")));
        assertEquals(List.of("[console] &ePlayer prefixes:", "[console] &7" + bob + " -> &b[Bob]&r "), server.run("chatplugin prefix player list"));
        assertEquals(List.of("[console] &aPlayer prefix removed for " + bob + "."), server.run("chatplugin prefix player remove Bob"));
        // Removing the same player again finds no prefix.
        assertEquals(List.of("[console] &eNo player prefix found for " + bob + "."), server.run("chatplugin prefix player remove Bob"));
        server.run("chatplugin prefix player set Bob &b[Bob]");
        assertEquals(List.of("[console] &aAll player prefixes removed."), server.run("chatplugin prefix player clear"));
        // Clearing removes the whole player-prefixes section, so get returns null. A cleared
        // default prefix, by contrast, stays as an empty string.
        assertNull(server.read("config.yml").get("chat-prefixes.player-prefixes"));
        assertEquals("[console] <Bob> b", console(server.run("chat Bob b")));
    }

    @Test
    void playersAreFoundByUuidOnlineNameOrPlayedBeforeName() throws Exception {
        start(null);
        // Carol has played before but is offline, Bob is online, and Dave never joins.
        server.run("join Carol", "quit Carol", "join Bob");
        // A raw UUID is accepted for a player never seen. The answer then shows only the UUID.
        assertEquals(List.of("[console] &aPlayer prefix set for " + uuid("Dave") + "."),
                server.run("chatplugin prefix player set " + uuid("Dave") + " &1[D]"));
        // The lowercase name bob still finds online Bob, and the answer uses his stored name.
        assertEquals(List.of("[console] &aPlayer prefix set for Bob (" + uuid("Bob") + ")."), server.run("chatplugin prefix player set bob &2[B]"));
        assertEquals(List.of("[console] &aPlayer prefix set for Carol (" + uuid("Carol") + ")."), server.run("chatplugin prefix player set Carol &3[C]"));
        // Zed has never joined and gives no UUID, so both set and remove refuse him.
        assertEquals(List.of("[console] &cPlayer not found: Zed"), server.run("chatplugin prefix player set Zed &4[Z]"));
        assertEquals(List.of("[console] &cPlayer not found: Zed"), server.run("chatplugin prefix player remove Zed"));
        // Three entries, Dave, Bob and Carol, prove that neither Zed command saved anything.
        assertEquals(3, server.read("config.yml").getConfigurationSection("chat-prefixes.player-prefixes").getKeys(false).size());
    }

    @Test
    void tabCompletionIsForAdminsOnly() throws Exception {
        start(null);
        server.run("join Admin chatplugin.admin", "join Bob chatplugin.toggle", "join Bert");
        // Suggestions are printed joined by ", ". Admin holds only chatplugin.admin, yet toggle is
        // still offered.
        assertEquals(List.of("[tab Admin] reload, prefix, toggle, lang"), server.run("tab Admin /chatplugin "));
        assertEquals(List.of("[tab Admin] player"), server.run("tab Admin /chatplugin prefix p"));
        assertEquals(List.of("[tab Admin] set, remove, list, clear"), server.run("tab Admin /chatplugin prefix player "));
        // Matching ignores case, so "b" finds Bob and Bert but not Admin.
        assertEquals(List.of("[tab Admin] Bob, Bert"), server.run("tab Admin /chatplugin prefix player set b"));
        // Bob holds only chatplugin.toggle and gets no suggestions at all.
        assertEquals(List.of("[tab Bob] "), server.run("tab Bob /chatplugin "));
    }

    @Test
    void languageMenuOpensAndAnswersOnlyOnTheHead() throws Exception {
        start(null);
        server.run("join Admin op");
        // The opened inventory shows its title and its one item, in slot 4.
        assertEquals(List.of("[Admin] inventory opened: Language Menu [4: &4Nederlands&r]"), server.run("chat Admin /chatplugin lang"));
        // A click on an empty slot gets no answer.
        assertEquals(List.of(), server.run("click Admin 0"));
        assertEquals(List.of("[Admin] inventory closed: Language Menu",
                "[Admin] &7Gefeliciteerd met de vondst van deze knop! Je hebt hiermee niks bereikt."), server.run("click Admin 4"));
        // The console cannot open the menu.
        assertEquals(List.of("[console] " + SYSTEM + "&cAlleen spelers kunnen dit gebruiken."), server.run("chatplugin lang"));
    }

    @Test
    void privateMessageReachesBothSides() throws Exception {
        start(null);
        server.run("join Bob", "join Carol", "join Cas");
        assertEquals(List.of("[Carol] &dBob &7-> &djou&7: &rHoi &cdaar", "[Bob] &djij &7-> &dCarol&7: &rHoi &cdaar"),
                server.run("chat Bob /msg carol Hoi &cdaar"));
        // Only online names starting with "C" are offered for the target.
        assertEquals(List.of("[tab Bob] Carol, Cas"), server.run("tab Bob /msg C"));
        // Once a second argument is being typed, nothing is offered.
        assertEquals(List.of("[tab Bob] "), server.run("tab Bob /msg Carol "));
    }

    @Test
    void privateMessageAnswers() throws Exception {
        start(null);
        server.run("join Bob");
        // A target without a message is fewer than two arguments, so the usage line is sent.
        assertEquals(List.of("[Bob] " + SYSTEM + "&cGebruik: /msg <speler> <bericht>"), server.run("chat Bob /msg Carol"));
        // An offline target's name is put into the offline answer.
        assertEquals(List.of("[Bob] " + SYSTEM + "&cSpeler Dave is niet online."), server.run("chat Bob /msg Dave hoi"));
    }

    @Test
    void joinAndLeaveMessagesUseTheTemplates() throws Exception {
        start("join-leave-messages:\n  join-message: '&aWelkom %player%'\n  leave-message: '&7Doei %player%'\n");
        server.run("join Carol");
        // The join message also reaches the player who joins.
        assertEquals(List.of("[Carol] &aWelkom Bob", "[Bob] &aWelkom Bob", "[console] &aWelkom Bob"), server.run("join Bob"));
        // The leave message is not sent to the player who leaves.
        assertEquals(List.of("[Carol] &7Doei Bob", "[console] &7Doei Bob"), server.run("quit Bob"));
    }

    @Test
    void joinAndLeaveMessagesAbsentKeepDefaultAndDisabledHide() throws Exception {
        start("join-leave-messages:\n  enabled: true\n");
        // enabled without templates leaves the server's own join line in place.
        assertEquals(List.of("[Bob] &eBob joined the game", "[console] &eBob joined the game"), server.run("join Bob"));
        server.write("config.yml", "join-leave-messages:\n  enabled: false\n");
        server.run("chatplugin reload");
        // Once disabled and reloaded, neither a join nor a quit prints anything.
        assertEquals(List.of(), server.run("join Carol", "quit Bob"));
    }

    /**
     * Gives null when no console line was printed, so a missing line fails the assertEquals
     * instead of throwing.
     */
    private static String console(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("[console]")).findFirst().orElse(null);
    }
}
