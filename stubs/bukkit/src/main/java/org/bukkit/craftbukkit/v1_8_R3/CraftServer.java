package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a CraftBukkit 1.8 R3 server, not the real one. It loads each jar in plugins/ as the
 * server does (the main class its plugin.yml names, onEnable, onDisable at stop) and reads console
 * lines from standard input: join NAME, quit NAME, check NAME PERMISSION, as NAME COMMAND LINE,
 * tab NAME|console COMMAND LINE, stop; any other line is a console command. Messages print to
 * standard output, each naming who gets it.
 */
public final class CraftServer implements Server {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("to console: " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            // This is always true; Bukkit's console asks its PermissibleBase, so a node set false
            // there would give false.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("The console is always op");
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.disablePlugins();
        System.exit(0);
    }

    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
        PluginDescriptionFile description;
        // A jar without plugin.yml fails here and stops start-up; Bukkit logs such a jar and skips
        // it.
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                // Only RuntimeException is caught; Bukkit catches and logs any Throwable from
                // onEnable.
                plugin.onEnable();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            // An exception here ends the loop, and the remaining plug-ins never get onDisable;
            // Bukkit catches each plug-in's failure.
            plugin.onDisable();
        }
        plugins.clear();
    }

    /**
     * One console line, as typed at the server's console.
     */
    public void console(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
            case "join":
                CraftPlayer player = new CraftPlayer(words[1]);
                players.put(words[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
                players.remove(words[1]);
                break;
            case "check":
                System.out.println(words[1] + " " + words[2] + ": " + player(words[1]).hasPermission(words[2]));
                break;
            case "as":
                dispatchCommand(player(words[1]), words[2]);
                break;
            case "tab":
                CommandSender sender = words[1].equals("console") ? console : player(words[1]);
                System.out.println("tab: " + tabComplete(sender, words[2]));
                break;
            default:
                dispatchCommand(console, line);
            }
        } catch (RuntimeException ex) {
            System.out.println("Error in console line '" + line + "': " + ex);
        }
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    /**
     * Only exact labels from plugin.yml match; Bukkit's command map ignores case and also takes
     * aliases.
     */
    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    private void dispatchCommand(CommandSender sender, String commandLine) {
        String[] args = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = command(args[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] args = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = command(args[0]);
        // Without a space after the label there is nothing for the command to complete.
        return command == null || args.length == 1 ? Collections.emptyList() : command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a copy of the players; Bukkit returns an unmodifiable live view.
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
