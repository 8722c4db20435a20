/*
 * Stand-in for a Paper 1.21 server, not Paper itself. Started in a working folder, it loads each
 * plugin jar in plugins/ by its plugin.yml, enables it, runs the main thread at 20 ticks a second
 * and reads console lines from standard input:
 *   join NAME [op] [PERMISSION ...] | quit NAME | chat NAME TEXT | tab NAME TEXT | click NAME SLOT
 *   | stop | any other line runs as a console command.
 * What players and the console receive is printed as "[NAME] text" or "[console] text" in & colour
 * codes, and log lines as "[LEVEL] text". Tests drive it in-process and step the ticks by hand.
 */
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Without a renderer from a plugin, chat shows as "<Name> message".
     */
    private static final ChatRenderer DEFAULT_RENDERER = (source, displayName, message, viewer) ->
            Component.text("<").append(displayName).append(Component.text("> ")).append(message);

    private final File folder;
    private final Consumer<String> out;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /**
     * Everyone who ever joined, by UUID, so later lookups know their name and history.
     */
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final CommandSender console = new Console();
    private volatile boolean stopped;

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // A closed console ends the server like the end of input does.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        server.loadPlugins();
        reader.start();
        while (!server.stopped) {
            long tickStart = System.nanoTime();
            for (String line; !server.stopped && (line = lines.poll()) != null; ) {
                try {
                    server.handle(line);
                } catch (RuntimeException e) {
                    server.log(Level.WARNING, "Could not run '" + line + "': " + e);
                }
            }
            server.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - tickStart) / 1_000_000));
        }
        System.exit(0);
    }

    /**
     * Loads and enables every jar in plugins/, each with its own class loader.
     */
    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in the order listFiles returns them, with no sorting by depend, softdepend or
        // loadbefore as Paper does, so a plugin here cannot rely on another being enabled first.
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
        }
    }

    /**
     * Loads the plugin whose plugin.yml the class loader holds, registers its commands and
     * enables it, with plugins/NAME/ as its data folder; null when it cannot be loaded.
     */
    public JavaPlugin loadPlugin(ClassLoader classLoader) throws IOException {
        Map<?, ?> yml;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        PluginDescriptionFile description = new PluginDescriptionFile(
                name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin plugin;
        try {
            plugin = loader.loadPlugin(classLoader, description, new File(folder, "plugins/" + name), pluginLogger(name));
            if (yml.get("commands") instanceof Map<?, ?> declared) {
                // PluginCommand's constructor is protected, as in Paper, so the stand-in reaches it by reflection.
                Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
                constructor.setAccessible(true);
                // Only each command's label is registered, and its aliases in plugin.yml are
                // ignored, whereas Paper also registers the aliases as commands.
                for (Object label : declared.keySet()) {
                    commands.put(label.toString().toLowerCase(Locale.ROOT), constructor.newInstance(label.toString(), plugin));
                }
            }
        } catch (ReflectiveOperationException e) {
            log(Level.SEVERE, "Could not load plugin " + name + ": " + e);
            return null;
        }
        plugins.add(plugin);
        log(Level.INFO, "Enabling " + name + " v" + description.getVersion());
        try {
            loader.enablePlugin(plugin);
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Error occurred while enabling " + name + ": " + e);
            loader.disablePlugin(plugin);
        }
        return plugin;
    }

    /**
     * Handles one console line on the calling thread, which counts as the main thread.
     */
    public void handle(String line) throws InterruptedException {
        String[] words = line.strip().split(" ");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(words);
            case "quit" -> withPlayer(words, 2, player -> quit(player));
            case "chat" -> withPlayer(words, 3, player -> chat(player, line.strip().split(" ", 3)[2]));
            case "tab" -> withPlayer(words, 3, player -> tab(player, line.stripLeading().split(" ", 3)[2]));
            case "click" -> withPlayer(words, 3, player -> click(player, Integer.parseInt(words[2])));
            case "stop" -> stop();
            default -> dispatch(console, line.strip().replaceFirst("^/", ""));
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Waits for the async tasks, such as the plugin's web requests, that are running or queued.
     */
    public void awaitAsync() throws InterruptedException {
        scheduler.awaitAsync();
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Plugins are disabled in the order they were loaded, while Paper disables them in reverse
        // load order.
        for (JavaPlugin plugin : plugins) {
            log(Level.INFO, "Disabling " + plugin.getDescription().getName());
            loader.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    private void join(String[] words) {
        if (words.length < 2) {
            console.sendMessage(Component.text("Usage: join NAME [op] [PERMISSION ...]"));
            return;
        }
        if (getPlayerExact(words[1]) != null) {
            console.sendMessage(Component.text(words[1] + " is already online"));
            return;
        }
        StandInPlayer player = known.computeIfAbsent(offlineUuid(words[1]), uuid -> new StandInPlayer(this, words[1], uuid));
        player.op = false;
        player.permissions.clear();
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            if (word.equals("op")) {
                player.op = true;
            } else {
                player.permissions.add(word);
            }
        }
        online.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
        player.playedBefore = true;
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        // The open view is dropped without an InventoryCloseEvent, unlike Paper, which closes the
        // player's inventory and fires that event when they leave.
        player.view = null;
        online.remove(player);
        if (event.quitMessage() != null) {
            broadcast(event.quitMessage());
        }
    }

    private void chat(StandInPlayer player, String text) throws InterruptedException {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(player, DEFAULT_RENDERER, Component.text(text));
        try {
            // Paper fires chat off the main thread; the console line waits for it to finish.
            scheduler.submitAsync(() -> pluginManager.callEvent(event)).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
        if (event.isCancelled()) {
            return;
        }
        // Viewers are always everyone online plus the console, and the renderer gets the plain
        // player name, whereas Paper takes the viewer set from the event and passes the player's
        // display name, so plugins can change both.
        List<Audience> viewers = new ArrayList<>(online);
        viewers.add(console);
        for (Audience viewer : viewers) {
            viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        }
    }

    private void tab(StandInPlayer player, String text) {
        String[] parts = text.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null || parts.length < 2
                ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        out("[tab " + player.getName() + "] " + String.join(", ", completions));
    }

    private void click(StandInPlayer player, int slot) {
        StandInPlayer.View view = player.view;
        if (view == null) {
            console.sendMessage(Component.text(player.getName() + " has no inventory open"));
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        pluginManager.callEvent(event);
        // An uncancelled click on a filled slot picks the item up, as on a real server.
        ItemStack taken = event.isCancelled() ? null : view.inventory().take(slot);
        if (taken != null) {
            print(player.getName(), Component.text("picked up ").append(StandInInventory.name(taken)));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "': " + e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
    }

    private interface PlayerAction {
        void run(StandInPlayer player) throws InterruptedException;
    }

    private void withPlayer(String[] words, int minWords, PlayerAction action) throws InterruptedException {
        if (words.length < minWords) {
            console.sendMessage(Component.text("Missing arguments: " + String.join(" ", words)));
            return;
        }
        StandInPlayer player = (StandInPlayer) getPlayerExact(words[1]);
        if (player == null) {
            console.sendMessage(Component.text("No player was found"));
            return;
        }
        action.run(player);
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    synchronized void out(String line) {
        out.accept(line);
    }

    void print(String recipient, Component message) {
        for (String line : LEGACY.serialize(message).split("\n", -1)) {
            out("[" + recipient + "] " + line);
        }
    }

    void log(Level level, String message) {
        out("[" + level + "] " + message);
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot taken at the call, unlike Paper, which returns an unmodifiable live
        // view that reflects later joins and quits.
        return List.copyOf(online);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null ? player : new StandInPlayer(this, null, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        // An unknown name always gets the offline-mode UUID, where Paper in online mode looks the
        // name up to find the account's UUID.
        return new StandInPlayer(this, name, offlineUuid(name));
    }

    /**
     * Sends the message to everyone online and to the console.
     */
    @Override
    public int broadcast(Component message) {
        for (StandInPlayer player : online) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner is not passed on, so the inventory cannot report it as its holder, unlike
        // Paper, where getHolder returns it.
        return new StandInInventory(size, title);
    }

    /**
     * The profile keeps its properties by name, as a later property replaces one of the same name.
     */
    @Override
    public PlayerProfile createProfile(UUID uuid) {
        // The UUID is ignored and the profile only collects properties, unlike Paper, whose
        // profile keeps the UUID as its id.
        Map<String, ProfileProperty> properties = new HashMap<>();
        return property -> properties.put(property.getName(), property);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ItemFactory getItemFactory() {
        // Every material gets the same kind of meta, where Paper gives a meta type that fits the
        // material and null for air.
        return material -> new StandInItemMeta();
    }

    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    }
}
