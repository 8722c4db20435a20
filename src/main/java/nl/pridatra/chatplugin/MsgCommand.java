/*
 * Handles /msg: a player sends a private message to another online player. The target sees it
 * under private-message-receive and the sender under private-message-send-prefix, each template
 * naming the other side through %player%. Tab completion offers online names for the target.
 */
package nl.pridatra.chatplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opdracht en tab-completer voor {@code /msg <speler> <bericht>}.
 */
public final class MsgCommand implements CommandExecutor, TabCompleter {
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    private final Server server;
    private final ChatPlugin plugin;

    public MsgCommand(Server server, ChatPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LanguageConfig lang = plugin.getLanguageConfig();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.prefixMsg(lang.getOnlyPlayersCommand()));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.prefixMsg(lang.getUsageMsg()));
            return true;
        }

        Player target = server.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.prefixMsg(lang.getPlayerOffline().replace("%player%", args[0])));
            return true;
        }

        // Only the templates are parsed for colour codes; the typed message stays plain text, as
        // in normal chat.
        Component message = Component.text(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        target.sendMessage(LEGACY_SERIALIZER.deserialize(lang.getPrivateMessageReceive().replace("%player%", player.getName()))
                .append(message));
        player.sendMessage(LEGACY_SERIALIZER.deserialize(lang.getPrivateMessageSendPrefix().replace("%player%", target.getName()))
                .append(message));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the target name is completed; the message itself is free text.
        if (args.length != 1) {
            return List.of();
        }
        String lower = args[0].toLowerCase(Locale.ROOT);
        List<String> results = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                results.add(player.getName());
            }
        }
        return results;
    }
}
