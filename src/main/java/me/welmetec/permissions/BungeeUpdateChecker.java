package me.welmetec.permissions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * UpdateChecker's check for the proxy: it tells the proxy console whether the site lists a newer
 * version.
 */
public final class BungeeUpdateChecker {

    private String plugin;
    private String version;
    private CommandSender console;

    public BungeeUpdateChecker(String plugin, String version) {
        this.plugin = plugin;
        this.version = version;
        this.console = ProxyServer.getInstance().getConsole();
    }

    public final void run() {
        HttpURLConnection conn = null;
        send("§a[" + plugin + "] Procurando updates...");

        try {
            URL url = new URL(System.getProperty("tperms.update-url", "https://plugins.example/siteapi/checkversion.php") + "?plugin=" + plugin);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                send("§c[" + plugin + "] Falha ao contatar o site.");
                return;
            }
            JsonObject jsonResponse = JsonParser.parseReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();

            // Versions compare as in UpdateChecker: part by part as numbers.
            String mostRecent = "";
            for (String v : jsonResponse.keySet()) {
                if (Arrays.compare(Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray(),
                        Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray()) > 0) {
                    mostRecent = v;
                }
            }
            if (!mostRecent.isEmpty()) {
                send("§2[" + plugin + "] Existe uma versao mais recente (" + mostRecent + ") que a sua atual (" + version + ")!");
            } else {
                send("§e[" + plugin + "] O plugin ja esta em sua ultima versao.");
            }
        } catch (Exception e) {
            send("§c[" + plugin + "] Falha ao contatar o site.");

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void send(String message) {
        console.sendMessage(TextComponent.fromLegacyText(message));
    }
}
