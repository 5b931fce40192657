package me.welmetec.permissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import me.welmetec.permissions.core.BukkitPlugin;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

/**
 * Test helper: the Bukkit stand-in server in this JVM, enabling the plug-in from target/classes in
 * surefire's working folder (target/work), and what its console and players are sent.
 */
final class BukkitServer {

    static final Path FOLDER = Paths.get("plugins", "TPerms");
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private CraftServer server;

    static {
        System.setOut(new PrintStream(OUT, true));
    }

    /**
     * Empties plugins/, writes config.yml when one is given, and enables the plug-in.
     */
    static BukkitServer start(String config) throws Exception {
        if (Files.exists(FOLDER)) {
            try (Stream<Path> files = Files.walk(FOLDER)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(FOLDER);
        if (config != null) {
            Files.writeString(FOLDER.resolve("config.yml"), config);
        }
        BukkitServer server = new BukkitServer();
        server.enable();
        return server;
    }

    /**
     * Enables the plug-in on a new server, as a restart does.
     */
    void enable() throws Exception {
        OUT.reset();
        server = new CraftServer();
        Bukkit.setServer(server);
        server.loadPlugin(new File(BukkitPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enablePlugins();
    }

    void stop() {
        server.disablePlugins();
    }

    String printed() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * Types a console line and gives what it printed.
     */
    String run(String line) {
        OUT.reset();
        server.console(line);
        return printed();
    }

    boolean check(String player, String permission) {
        return run("check " + player + " " + permission).contains(": true");
    }
}
