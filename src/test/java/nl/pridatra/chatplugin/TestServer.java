package nl.pridatra.chatplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandInServer;

/**
 * The real ChatPlugin in the stand-in server, in-process; console lines in, printed lines out.
 */
final class TestServer implements AutoCloseable {
    private final Path folder;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final StandInServer server;
    private ChatPlugin plugin;

    TestServer(Path folder) {
        this.folder = folder;
        this.server = new StandInServer(folder.toFile(), output::add);
    }

    /**
     * Enables the plugin and lets its start-up version check finish, so its log line cannot land
     * among a test's output; returns what was printed.
     */
    List<String> start() throws IOException, InterruptedException {
        plugin = (ChatPlugin) server.loadPlugin(ChatPlugin.class.getClassLoader());
        server.awaitAsync();
        return List.copyOf(output);
    }

    /**
     * Runs console lines and returns what they printed.
     */
    List<String> run(String... lines) throws InterruptedException {
        int from = output.size();
        for (String line : lines) {
            server.handle(line);
        }
        return List.copyOf(output.subList(from, output.size()));
    }

    /**
     * Lets the async tasks finish, then runs one tick for what they handed to the main thread.
     */
    List<String> settle() throws InterruptedException {
        int from = output.size();
        server.awaitAsync();
        server.tick(1);
        return List.copyOf(output.subList(from, output.size()));
    }

    List<String> tick(int ticks) {
        int from = output.size();
        server.tick(ticks);
        return List.copyOf(output.subList(from, output.size()));
    }

    String version() {
        return plugin.getDescription().getVersion();
    }

    Path file(String name) {
        return folder.resolve("plugins/ChatPlugin/" + name);
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    YamlConfiguration read(String name) {
        return YamlConfiguration.loadConfiguration(file(name).toFile());
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop();
    }
}
