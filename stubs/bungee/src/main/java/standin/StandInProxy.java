/*
 * The startup, console loop and shutdown all happen in main. Plug-ins are detected, loaded and
 * enabled once, and each input line is handled by console. On end, each plug-in's onDisable is
 * called directly and the JVM exits.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, not the real one: no network, only what a plug-in sees. The
 * served API's PluginManager loads each jar in plugins/ and passes events and commands. Console
 * lines from standard input: join NAME, quit NAME, check NAME PERMISSION, as NAME COMMAND LINE,
 * end; any other line is a console command. Messages print to standard output, each naming who
 * gets it. Members that nothing calls throw UnsupportedOperationException.
 */
public final class StandInProxy extends net.md_5.bungee.api.ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    /**
     * Keys are the exact names typed, so getPlayer and the console words match case-sensitively,
     * unlike BungeeCord, whose player map ignores case.
     */
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "console", null);

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            proxy.console(line);
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
            case "join":
                // Every player gets the offline-mode UUID derived from the name. The real proxy
                // does this only in offline mode; in online mode it uses the account's UUID from
                // Mojang's session server.
                players.put(words[1], sender(ProxiedPlayer.class, words[1],
                        UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8))));
                break;
            case "quit":
                players.remove(words[1]);
                break;
            case "check":
                System.out.println(words[1] + " " + words[2] + ": " + player(words[1]).hasPermission(words[2]));
                break;
            case "as":
                dispatch(player(words[1]), words[2]);
                break;
            default:
                dispatch(console, line);
            }
        } catch (RuntimeException ex) {
            System.out.println("Error in console line '" + line + "': " + ex);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            // When no plug-in claims the command, this stub only reports it back, whereas
            // BungeeCord forwards a player's unhandled command to the backend server.
            sender.sendMessage("Unknown command: " + commandLine);
        }
    }

    private ProxiedPlayer player(String name) {
        ProxiedPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    /**
     * The console (every permission) or a player, whose permission checks go to the plug-ins as a
     * PermissionCheckEvent, as the proxy does.
     */
    private <T extends CommandSender> T sender(Class<T> type, String name, UUID id) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            switch (method.getName()) {
            case "getName":
            case "toString":
                return name;
            case "getUniqueId":
                return id;
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            case "hasPermission":
                return id == null || pluginManager.callEvent(new PermissionCheckEvent((CommandSender) self, (String) args[0], false)).hasPermission();
            case "sendMessage":
                Object message = args[args.length - 1];
                System.out.println("to " + name + ": " + (message instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) message)
                        : message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : message));
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This is always empty here, whereas BungeeCord returns the disabled_commands list from
        // its configuration.
        return Collections.emptyList();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyConfig getConfig() {
        // The plug-in manager only asks whether commands are logged; as by default, they are not.
        return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyConfig.class }, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
