/*
 * Loads a YAML language file from the plugin's data folder and serves message strings from it,
 * copying the bundled default file out first if it is absent. Lookups fall back to the key itself,
 * and a varargs overload substitutes %name% placeholders from name/value pairs. The named getters
 * are fixed-key shortcuts over getMessage, and reload() re-reads the file. The join/leave helpers
 * read their own templates with built-in English defaults.
 */
package nl.pridatra.chatplugin;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class LanguageConfig {
    private final Plugin plugin;
    private final String language;
    private FileConfiguration config;

    public LanguageConfig(Plugin plugin, String language) {
        this.plugin = plugin;
        this.language = language;
        this.config = loadLanguageFile();
    }

    private FileConfiguration loadLanguageFile() {
        // "lang" maps to lang.yml, and any other code gets a suffix: "nl" becomes lang_nl.yml.
        String filename = "lang".equals(language) ? "lang.yml" : "lang_" + language + ".yml";
        File file = new File(plugin.getDataFolder(), filename);
        if (!file.exists()) {
            // The false flag keeps an existing file from being overwritten, although this branch
            // only runs when the file is missing.
            plugin.saveResource(filename, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        this.config = loadLanguageFile();
    }

    public String getMessage(String key) {
        // A missing key returns the key text itself, so an untranslated entry shows up as its key
        // rather than null.
        return config.getString(key, key);
    }

    /**
     * Replacements are read as name/value pairs. For example, ("player", "Steve") turns "%player%
     * is offline" into "Steve is offline", and a trailing unpaired argument is ignored.
     */
    public String getMessage(String key, Object... replacements) {
        String message = getMessage(key);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("%" + replacements[i] + "%", replacements[i + 1].toString());
            }
        }
        return message;
    }

    public String getPluginPrefix() {
        return getMessage("plugin-prefix");
    }

    public String getNoPermission() {
        return getMessage("no-permission");
    }

    public String getNoAccessToggle() {
        return getMessage("no-access-toggle");
    }

    public String getOnlyPlayersCanUse() {
        return getMessage("only-players-can-use");
    }

    public String getOnlyPlayersCommand() {
        return getMessage("only-players-command");
    }

    public String getUsageMsg() {
        return getMessage("usage-msg");
    }



    public String getPrivateMessageReceive() {
        return getMessage("private-message-receive");
    }

    public String getPrivateMessageSendPrefix() {
        return getMessage("private-message-send-prefix");
    }

    public String getPlayerOffline() {
        return getMessage("player-offline");
    }


    public String getChatEnabled() {
        return getMessage("chat-enabled");
    }

    public String getChatDisabled() {
        return getMessage("chat-disabled");
    }

    public String getJoinMessage(String playerName) {
        // When the key is absent, the built-in default template is used, and %player% is
        // substituted in the same way.
        String template = config.getString("join-leave-messages.join-message", "&e%player% joined the game");
        if (template == null) {
            // Builds the same default text directly rather than going through replace.
            return "&e" + playerName + " joined the game";
        }
        return template.replace("%player%", playerName);
    }

    public String getLeaveMessage(String playerName) {
        String template = config.getString("join-leave-messages.leave-message", "&e%player% left the game");
        if (template == null) {
            return "&e" + playerName + " left the game";
        }
        return template.replace("%player%", playerName);
    }

    public boolean isJoinLeaveEnabled() {
        // Defaults to true when the key is missing.
        return config.getBoolean("join-leave-messages.enabled", true);
    }
}
