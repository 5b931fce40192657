/*
 * Asks a remote endpoint which versions of a plugin exist and tells the console whether one newer
 * than the running version is available. run sends one GET request and expects a JSON object whose
 * keys are version strings and whose values are changelog texts. It compares each key with the
 * current version, and each newer one becomes a hoverable chat component appended to the static
 * updateMessages list, which other code can read to show changelogs. A non-200 response, bad JSON
 * or a non-numeric version each end in a single failure message.
 */
package me.welmetec.permissions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class UpdateChecker {

    private String plugin;
    private String version;
    private CommandSender console;
    /**
     * Shared by all checkers and only appended to here, so running the check twice adds the same
     * entries again.
     */
    public static List<BaseComponent> updateMessages = new ArrayList<>();

    public UpdateChecker(String plugin, String version) {
        this.plugin = plugin;
        this.version = version;
        this.console = Bukkit.getConsoleSender();
    }

    public final void run() {

        HttpURLConnection conn = null;
        console.sendMessage("§a[" + plugin + "] Procurando updates...");

        try {
            // The system property tperms.update-url overrides the default endpoint, and the plugin
            // name is appended as the plugin query parameter.
            URL url = new URL(System.getProperty("tperms.update-url", "https://plugins.example/siteapi/checkversion.php") + "?plugin=" + plugin);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The cast expects a JSON object at the top level; an array or primitive throws
                // ClassCastException, which the catch below reports as a contact failure.
                JsonObject jsonResponse = (JsonObject) new JsonParser().parse(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                // count only decides the leading newline, and mostRecent stays empty when no key
                // is newer.
                int count = 1;
                String mostRecent = "";
                for (Map.Entry<String, JsonElement> v : jsonResponse.entrySet()) {
                    // Versions compare part by part as numbers, e.g. "1.2.3" as [1, 2, 3], so
                    // "1.10" is newer than "1.9" and "0.9.9" older than "1.0". A key that is not
                    // numeric throws and is reported as a contact failure.
                    int[] vInt = Arrays.stream(v.getKey().split("\\.")).mapToInt(Integer::parseInt).toArray();
                    // Arrays.compare works left to right, and an array that is a prefix of a
                    // longer one counts as smaller. So "1.2.1" beats "1.2", while an equal version
                    // gives 0 and is skipped.
                    if (Arrays.compare(vInt, Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray()) > 0) {
                        // Changelog values may hold literal backslash-n sequences, which become
                        // real newlines before legacy colour codes are parsed into the hover text.
                        TextComponent changelog;

                        // A newline goes before every newer version but the first.
                        (changelog = new TextComponent((count++ == 1 ? "" : "\n") + " §d* §a" + v.getKey())).setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(v.getValue().getAsString().replace("\\n", "\n"))));
                        updateMessages.add(changelog);
                        // Ends as the last newer key in the object's iteration order, which Gson
                        // keeps as it appears in the response.
                        mostRecent = v.getKey();
                    }
                }
                if (!mostRecent.isEmpty()) {
                    console.sendMessage("§2[" + plugin + "] Existe uma versao mais recente (" + mostRecent + ") que a sua atual (" + version + ")!");
                } else {
                    console.sendMessage("§e[" + plugin + "] O plugin ja esta em sua ultima versao.");
                }

            } else {
                console.sendMessage("§c[" + plugin + "] Falha ao contatar o site.");
            }
        } catch (Exception e) {
            console.sendMessage("§c[" + plugin + "] Falha ao contatar o site.");

        } finally {
            // disconnect runs whether or not the request succeeded, and its own failure is
            // ignored.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
