/*
 * Handles the /chatplugin command, its tab completion, and the clicks in a one-row language menu.
 * onCommand checks permissions and routes the first word to handlers, and the prefix handlers
 * route further by the second and third words. Permission rules and the default prefix are stored
 * in the plugin's config under fixed paths. Each write sets the config value, saves the file, then
 * calls refreshPrefixConfig. Player prefixes are read from the same config but written through the
 * plugin's own methods. openLanguageGui builds the menu, and onInventoryClick recognises it only
 * by its title.
 */
package nl.pridatra.chatplugin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Registered as executor, tab completer and event listener. All state lives in the plugin's config
 * and flags, so this object holds nothing but the plugin reference.
 */
public final class ChatPluginCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Config path of the ordered list of permission/prefix maps. getRules reads it as detached
     * copies, and saveRules writes the whole list back.
     */
    private static final String RULES_PATH = "chat-prefixes.rules";
    private static final String DEFAULT_PREFIX_PATH = "chat-prefixes.default-prefix";
    /**
     * Config section whose child keys are player UUID strings and whose values are prefix strings.
     * removePlayerPrefix builds a child path as this path, a dot, and the UUID.
     */
    private static final String PLAYER_PREFIXES_PATH = "chat-prefixes.player-prefixes";
    private static final String ADMIN_PERMISSION = "chatplugin.admin";
    private static final String TOGGLE_PERMISSION = "chatplugin.toggle";
    /**
     * The title also serves as the menu's identity. onInventoryClick matches any open view whose
     * title equals a plain text component of this string.
     */
    private static final String LANG_MENU_TITLE = "Language Menu";

    private final ChatPlugin plugin;

    public ChatPluginCommand(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A sender passes with either permission. A holder of only the toggle permission can use
        // toggle and lang, while reload and prefix are checked again through requireAdmin.
        if (!sender.hasPermission(ADMIN_PERMISSION) && !sender.hasPermission(TOGGLE_PERMISSION)) {
            sender.sendMessage(plugin.prefixMsg(plugin.getLanguageConfig().getNoPermission()));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                if (requireAdmin(sender)) {
                    plugin.reloadPlugin(sender);
                }
            }
            case "prefix" -> {
                if (requireAdmin(sender)) {
                    // Drops the leading "prefix" token, so handlePrefix receives for example
                    // ["add", "vip.perm", "&6[VIP]"], with its own subcommand at index 0.
                    handlePrefix(sender, Arrays.copyOfRange(args, 1, args.length));
                }
            }
            case "toggle" -> handleToggle(sender);
            case "lang" -> handleLang(sender);
            default -> sendHelp(sender);
        }

        // Returns true on every path, so Bukkit never prints the command's usage text; all
        // feedback comes from the handlers.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only admins get completions. A sender with just the toggle permission gets an empty list
        // at every position.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }

        // args includes the word being typed, so a length of 1 means the first word is being
        // completed.
        if (args.length == 1) {
            return filter(List.of("reload", "prefix", "toggle", "lang"), args[0]);
        }

        if (args.length >= 2 && "prefix".equalsIgnoreCase(args[0])) {
            if (args.length == 2) {
                return filter(List.of("add", "remove", "list", "clear", "default", "player"), args[1]);
            }
            if (args.length >= 3 && "player".equalsIgnoreCase(args[1])) {
                if (args.length == 3) {
                    return filter(List.of("set", "remove", "list", "clear"), args[2]);
                }
                // The fourth word completes online player names only after "player set" or "player
                // remove"; list and clear take no player argument.
                if (args.length == 4 && ("set".equalsIgnoreCase(args[2]) || "remove".equalsIgnoreCase(args[2]))) {
                    return filterOnlinePlayers(args[3]);
                }
            }
        }

        return List.of();
    }

    /**
     * Returns true for admins. Otherwise it sends the no-permission message and returns false, so
     * callers simply skip the action.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        sender.sendMessage(plugin.prefixMsg(plugin.getLanguageConfig().getNoPermission()));
        return false;
    }

    private void handleToggle(CommandSender sender) {
        if (!sender.hasPermission(TOGGLE_PERMISSION)) {
            sender.sendMessage(plugin.prefixMsg(plugin.getLanguageConfig().getNoAccessToggle()));
            return;
        }

        // Flips the plugin's shared chat flag and then reads it back, so the announcement always
        // matches the new state.
        plugin.setChatEnabled(!plugin.isChatEnabled());
        String status = plugin.isChatEnabled()
                ? plugin.getLanguageConfig().getChatEnabled()
                : plugin.getLanguageConfig().getChatDisabled();
        Bukkit.broadcast(plugin.prefixMsg(status));
    }

    private void handleLang(CommandSender sender) {
        // The pattern match binds the player. Console and other non-player senders get the
        // players-only message, because the menu must be opened for a player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.prefixMsg(plugin.getLanguageConfig().getOnlyPlayersCanUse()));
            return;
        }

        openLanguageGui(player);
    }

    private void openLanguageGui(Player player) {
        // A nine-slot inventory with no holder. Slot 4 is the centre of its single row, and
        // onInventoryClick checks that same slot.
        Inventory inv = Bukkit.createInventory(null, 9, Component.text(LANG_MENU_TITLE));

        ItemStack dutchHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) dutchHead.getItemMeta();

        // A Base64 value used as the head's textures profile property.
        String b64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGUzNTM1NTM4ZTQ3MTNlYjVjYTZhNzdkMWU4NmRiMmUwZmE2YzU0YTIwNzYxZmUxYjlhYmQxMGQ3YzM3MWZlNSJ9fX0=";

        // A random UUID creates a fresh profile each time the menu opens; only the textures
        // property attached below affects the head.
        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
        profile.setProperty(new ProfileProperty("textures", b64));
        meta.setPlayerProfile(profile);
        // The display name is parsed from legacy '&' colour codes into a component.
        meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize("&4Nederlands"));

        dutchHead.setItemMeta(meta);
        inv.setItem(4, dutchHead);

        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Every click in a view with this title is cancelled, including clicks in the player's own
        // inventory shown below, so no item can be moved while the menu is open.
        if (event.getView().title().equals(Component.text(LANG_MENU_TITLE))) {
            event.setCancelled(true);

            // Raw slots 0 to 8 belong to the nine-slot menu, so raw slot 4 is the head; clicks in
            // the lower inventory have higher raw numbers and never reach this branch.
            if (event.getRawSlot() == 4 && event.getWhoClicked() instanceof Player player) {
                player.closeInventory();
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7Gefeliciteerd met de vondst van deze knop! Je hebt hiermee niks bereikt."));
            }
        }
    }

    /**
     * args starts at the prefix subcommand word. With no words the prefix help is shown, and
     * unknown words fall to the same help.
     */
    private void handlePrefix(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendPrefixHelp(sender);
            return;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> listPrefixes(sender);
            case "add" -> addPrefix(sender, args);
            case "remove" -> removePrefix(sender, args);
            case "clear" -> clearPrefixes(sender);
            case "default" -> setDefaultPrefix(sender, args);
            case "player" -> handlePlayerPrefix(sender, args);
            default -> sendPrefixHelp(sender);
        }
    }

    /**
     * Prints three sections: rules numbered from 1 in stored order, the default prefix, and player
     * prefixes labelled with names where the server knows them.
     */
    private void listPrefixes(CommandSender sender) {
        List<Map<String, Object>> rules = getRules();
        if (rules.isEmpty()) {
            sender.sendMessage(Component.text("No prefix rules set.", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text("Prefix rules:", NamedTextColor.YELLOW));
            for (int i = 0; i < rules.size(); i++) {
                Map<String, Object> rule = rules.get(i);
                // getOrDefault is needed because getRules keeps maps that hold only one of the two
                // keys.
                String perm = rule.getOrDefault("permission", "").toString();
                String prefix = rule.getOrDefault("prefix", "").toString();
                sender.sendMessage(Component.text((i + 1) + ". " + perm + " -> " + prefix, NamedTextColor.GRAY));
            }
        }

        String defaultPrefix = plugin.getConfig().getString(DEFAULT_PREFIX_PATH, "");
        if (defaultPrefix == null || defaultPrefix.isBlank()) {
            sender.sendMessage(Component.text("Default prefix: (empty)", NamedTextColor.GRAY));
        } else {
            sender.sendMessage(Component.text("Default prefix: " + defaultPrefix, NamedTextColor.GRAY));
        }

        Map<String, String> playerPrefixes = getPlayerPrefixes();
        if (playerPrefixes.isEmpty()) {
            sender.sendMessage(Component.text("Player prefixes: (none)", NamedTextColor.GRAY));
        } else {
            sender.sendMessage(Component.text("Player prefixes:", NamedTextColor.YELLOW));
            for (Map.Entry<String, String> entry : playerPrefixes.entrySet()) {
                String label = formatPlayerLabel(entry.getKey());
                sender.sendMessage(Component.text(label + " -> " + entry.getValue(), NamedTextColor.GRAY));
            }
        }
    }

    /**
     * Expects ["add", permission, prefix words...], so at least three entries are required.
     */
    private void addPrefix(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /chatplugin prefix add <permission> <prefix>", NamedTextColor.RED));
            return;
        }

        String permission = args[1];
        // Joins the remaining words with single spaces; "add vip &6[VIP] Member" gives the prefix
        // "&6[VIP] Member".
        String prefix = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (prefix.isBlank()) {
            sender.sendMessage(Component.text("Prefix cannot be empty.", NamedTextColor.RED));
            return;
        }

        // The stored rule holds the form returned by PrefixUtils.normalizePrefix, not the typed
        // text.
        String normalizedPrefix = PrefixUtils.normalizePrefix(prefix);

        // getRules returns copies, so the edits below change nothing until saveRules writes the
        // list back.
        List<Map<String, Object>> rules = getRules();
        boolean updated = false;
        // Permission matching is exact and case-sensitive. The first match is updated in place and
        // keeps its position, and new permissions are appended at the end.
        for (Map<String, Object> rule : rules) {
            String existing = rule.getOrDefault("permission", "").toString();
            if (existing.equals(permission)) {
                rule.put("prefix", normalizedPrefix);
                updated = true;
                break;
            }
        }

        if (!updated) {
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("permission", permission);
            rule.put("prefix", normalizedPrefix);
            rules.add(rule);
        }

        saveRules(rules);
        sender.sendMessage(Component.text((updated ? "Prefix updated for " : "Prefix added for ") + permission + ".", NamedTextColor.GREEN));
    }

    private void removePrefix(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /chatplugin prefix remove <permission>", NamedTextColor.RED));
            return;
        }

        String permission = args[1];
        List<Map<String, Object>> rules = getRules();
        // removeIf drops every rule with this exact permission, duplicates included. The config is
        // written only when something was removed.
        boolean removed = rules.removeIf(rule -> permission.equals(rule.getOrDefault("permission", "").toString()));

        if (removed) {
            saveRules(rules);
            sender.sendMessage(Component.text("Prefix removed for " + permission + ".", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("No prefix found for " + permission + ".", NamedTextColor.YELLOW));
        }
    }

    private void clearPrefixes(CommandSender sender) {
        // Writes an empty list rather than removing the key. The default prefix and player
        // prefixes are left as they are.
        saveRules(new ArrayList<>());
        sender.sendMessage(Component.text("All prefix rules removed.", NamedTextColor.GREEN));
    }

    private void setDefaultPrefix(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /chatplugin prefix default <prefix|clear>", NamedTextColor.RED));
            return;
        }

        // Words after "default" are joined. Only the whole value "clear" or "none", in any case,
        // means clear: "default none" clears, while "default clear now" sets the prefix "clear
        // now".
        String value = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if ("clear".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value)) {
            value = "";
        }

        FileConfiguration config = plugin.getConfig();
        // An empty value skips normalisation, so a cleared default is stored as an empty string.
        if (!value.isBlank()) {
            value = PrefixUtils.normalizePrefix(value);
        }
        // Same order as saveRules: set in memory, save the file, then refresh.
        config.set(DEFAULT_PREFIX_PATH, value);
        plugin.saveConfig();
        plugin.refreshPrefixConfig();

        if (value.isBlank()) {
            sender.sendMessage(Component.text("Default prefix cleared.", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Default prefix set to: " + value, NamedTextColor.GREEN));
        }
    }

    /**
     * args still begins with "player", so the action is args[1] and the player argument is
     * args[2].
     */
    private void handlePlayerPrefix(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendPlayerPrefixHelp(sender);
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> setPlayerPrefix(sender, args);
            case "remove" -> removePlayerPrefix(sender, args);
            case "list" -> listPlayerPrefixes(sender);
            case "clear" -> clearPlayerPrefixes(sender);
            default -> sendPlayerPrefixHelp(sender);
        }
    }

    private void setPlayerPrefix(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /chatplugin prefix player set <player> <prefix>", NamedTextColor.RED));
            return;
        }

        String playerInput = args[2];
        // The prefix comes from the fourth word onward; "player set Steve &b[Builder]" gives
        // "&b[Builder]".
        String prefix = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        if (prefix.isBlank()) {
            sender.sendMessage(Component.text("Prefix cannot be empty.", NamedTextColor.RED));
            return;
        }

        // A null result means the input was neither a UUID, an online name, nor a known offline
        // player.
        UUID uuid = resolvePlayerId(playerInput);
        if (uuid == null) {
            sender.sendMessage(Component.text("Player not found: " + playerInput, NamedTextColor.RED));
            return;
        }

        // The typed prefix text goes to plugin.setPlayerPrefix, which handles storing player
        // prefixes.
        plugin.setPlayerPrefix(uuid, prefix, true, true);
        sender.sendMessage(Component.text("Player prefix set for " + formatPlayerLabel(uuid.toString()) + ".", NamedTextColor.GREEN));
    }

    private void removePlayerPrefix(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /chatplugin prefix player remove <player>", NamedTextColor.RED));
            return;
        }

        String playerInput = args[2];
        UUID uuid = resolvePlayerId(playerInput);
        if (uuid == null) {
            sender.sendMessage(Component.text("Player not found: " + playerInput, NamedTextColor.RED));
            return;
        }

        // Reads the config directly at the section path plus "." plus the UUID, so a missing entry
        // gets a notice and never reaches the plugin's remove method.
        String path = PLAYER_PREFIXES_PATH + "." + uuid;
        if (plugin.getConfig().get(path) == null) {
            sender.sendMessage(Component.text("No player prefix found for " + formatPlayerLabel(uuid.toString()) + ".", NamedTextColor.YELLOW));
            return;
        }

        plugin.removePlayerPrefix(uuid, true, true);
        sender.sendMessage(Component.text("Player prefix removed for " + formatPlayerLabel(uuid.toString()) + ".", NamedTextColor.GREEN));
    }

    private void listPlayerPrefixes(CommandSender sender) {
        Map<String, String> playerPrefixes = getPlayerPrefixes();
        if (playerPrefixes.isEmpty()) {
            sender.sendMessage(Component.text("No player prefixes set.", NamedTextColor.YELLOW));
            return;
        }

        sender.sendMessage(Component.text("Player prefixes:", NamedTextColor.YELLOW));
        for (Map.Entry<String, String> entry : playerPrefixes.entrySet()) {
            sender.sendMessage(Component.text(formatPlayerLabel(entry.getKey()) + " -> " + entry.getValue(), NamedTextColor.GRAY));
        }
    }

    private void clearPlayerPrefixes(CommandSender sender) {
        // Clearing goes through replacePlayerPrefixes with an empty immutable map.
        plugin.replacePlayerPrefixes(Map.of(), true, true);
        sender.sendMessage(Component.text("All player prefixes removed.", NamedTextColor.GREEN));
    }

    private List<Map<String, Object>> getRules() {
        // getMapList yields maps with untyped keys. Each is copied into a new LinkedHashMap that
        // keeps only the permission and prefix values as strings, and maps with neither key are
        // skipped. The result can be edited freely.
        List<Map<?, ?>> raw = plugin.getConfig().getMapList(RULES_PATH);
        List<Map<String, Object>> rules = new ArrayList<>();
        for (Map<?, ?> entry : raw) {
            Map<String, Object> rule = new LinkedHashMap<>();
            Object permission = entry.get("permission");
            Object prefix = entry.get("prefix");
            if (permission != null) {
                rule.put("permission", permission.toString());
            }
            if (prefix != null) {
                rule.put("prefix", prefix.toString());
            }
            if (!rule.isEmpty()) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * Sets the list, saves the file, then calls refreshPrefixConfig only after the new list is
     * written.
     */
    private void saveRules(List<Map<String, Object>> rules) {
        FileConfiguration config = plugin.getConfig();
        config.set(RULES_PATH, rules);
        plugin.saveConfig();
        plugin.refreshPrefixConfig();
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("ChatPlugin commands:", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/chatplugin reload", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix <add|remove|list|clear|default|player>", NamedTextColor.GRAY));
    }

    private void sendPrefixHelp(CommandSender sender) {
        sender.sendMessage(Component.text("Prefix commands:", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/chatplugin prefix add <permission> <prefix>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix remove <permission>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix list", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix clear", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix default <prefix|clear>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix player <set|remove|list|clear>", NamedTextColor.GRAY));
    }

    private void sendPlayerPrefixHelp(CommandSender sender) {
        sender.sendMessage(Component.text("Player prefix commands:", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/chatplugin prefix player set <player> <prefix>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix player remove <player>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix player list", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/chatplugin prefix player clear", NamedTextColor.GRAY));
    }

    /**
     * Only the input is lower-cased, but every option passed in is a lowercase literal, so
     * matching ignores case: "Re" becomes "re" and matches "reload". An empty input matches every
     * option.
     */
    private List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        List<String> results = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(lower)) {
                results.add(option);
            }
        }
        return results;
    }

    /**
     * Compares lower-cased names but returns each name in its original case.
     */
    private List<String> filterOnlinePlayers(String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        List<String> results = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String name = player.getName();
            if (name.toLowerCase(Locale.ROOT).startsWith(lower)) {
                results.add(name);
            }
        }
        return results;
    }


    /**
     * Keys come back in section order. Missing sections and blank values are left out, so an empty
     * map means no usable player prefix.
     */
    private Map<String, String> getPlayerPrefixes() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(PLAYER_PREFIXES_PATH);
        Map<String, String> prefixes = new LinkedHashMap<>();
        if (section == null) {
            return prefixes;
        }

        for (String key : section.getKeys(false)) {
            String prefix = section.getString(key, "");
            if (prefix != null && !prefix.isBlank()) {
                prefixes.put(key, prefix);
            }
        }
        return prefixes;
    }

    /**
     * Returns "Name (uuid)" when the server knows a name. It falls back to the raw text when no
     * name is known or the text is not a UUID, since UUID.fromString throws
     * IllegalArgumentException.
     */
    private String formatPlayerLabel(String uuidText) {
        try {
            UUID uuid = UUID.fromString(uuidText);
            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(uuid);
            String name = offline.getName();
            if (name == null || name.isBlank()) {
                return uuidText;
            }
            return name + " (" + uuidText + ")";
        } catch (IllegalArgumentException ignored) {
            return uuidText;
        }
    }

    /**
     * Resolution order: text that parses as a UUID is returned as is, without any check that the
     * player exists; then an exact online name; then an offline lookup by name.
     */
    private UUID resolvePlayerId(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            Player online = plugin.getServer().getPlayerExact(input);
            if (online != null) {
                return online.getUniqueId();
            }

            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(input);
            // getOfflinePlayer by name returns an object even for names never seen, so it is
            // accepted only if the player has joined before or is online.
            if (!offline.hasPlayedBefore() && !offline.isOnline()) {
                return null;
            }
            return offline.getUniqueId();
        }
    }
}
