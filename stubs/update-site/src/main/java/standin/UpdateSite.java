package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the plug-in site's version check, not the real site. The data file holds one JSON
 * object per plug-in, version to changelog; GET ...?plugin=NAME answers that plug-in's object, and
 * 404 for a plug-in it doesn't list. It listens on this machine only.
 *
 * Usage: java -jar update-site.jar DATA_FILE PORT
 */
public final class UpdateSite {

    private UpdateSite() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update site on http://127.0.0.1:" + server.getAddress().getPort() + "/siteapi/checkversion.php");
    }

    public static HttpServer start(File data, int port) throws IOException {
        JsonObject plugins;
        try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            plugins = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            JsonElement versions = null;
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("plugin=")) {
                    versions = plugins.get(parameter.substring("plugin=".length()));
                }
            }
            byte[] body = (versions == null ? "{}" : versions.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(versions == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
