/*
 * Integration tests that start a local HTTP update site once for the class, then drive each Host
 * with console lines and assert on the lines and permission answers it gives back. The first two
 * tests pass the site's URL to their hosts as a -D argument, so the plug-in finds 1.1 listed while
 * it runs 1.0. Each Host is closed by try-with-resources even when an assertion fails. The MySQL
 * test starts its proxy only after its server host has stopped.
 */
package me.welmetec.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.UpdateSite;

/**
 * Both halves started from TPerms.jar on their stand-in hosts, with the update site listing a newer
 * version.
 */
class HostsIT {

    private static HttpServer site;
    private static String siteProperty;

    @BeforeAll
    static void startSite() throws Exception {
        // Listing 1.1 above the running 1.0 is what makes the hosts print the newer-version line
        // expected below.
        Path versions = Files.writeString(Files.createTempFile("versions", ".json"), "{\"TPerms\": {\"1.0\": \"Primeira\", \"1.1\": \"Nova\"}}");
        site = UpdateSite.start(versions.toFile(), 0);
        // The bound port is read from the running server rather than fixed, and it reaches the
        // plug-in as its update URL.
        siteProperty = "-Dtperms.update-url=http://127.0.0.1:" + site.getAddress().getPort() + "/siteapi/checkversion.php";
    }

    @AfterAll
    static void stopSite() {
        site.stop(0);
    }

    @Test
    void bukkitServerRunsThePlugin() throws Exception {
        try (Host server = new Host(Host.SERVER, "bukkit", Map.of(), siteProperty)) {
            server.expect("§2[TPerms] Existe uma versao mais recente (1.1) que a sua atual (1.0)!");
            // Only the second join happens with tperms.admin held, and that join is the one
            // expected to send Steve the line listing 1.1.
            server.send("join Steve");
            server.send("perm user Steve add tperms.admin");
            server.send("quit Steve");
            server.send("join Steve");
            server.expect("to Steve: §f §d* §a1.1");
            server.send("perm group default add kit.use");
            // Steve is in no named group, so kit.use can reach him only through default, while
            // kit.other is granted nowhere.
            assertTrue(server.check("Steve", "kit.use"));
            assertFalse(server.check("Steve", "kit.other"));
            server.send("stop");
            server.expect("O plugin foi desativado.");
        }
    }

    @Test
    void proxyAnswersChecksFromYamlAndReloads() throws Exception {
        // This is the same offline-mode UUID that CraftPlayer derives from a name, so this YAML
        // key is Alex's.
        String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
        // Two bad keys before Alex: the enable loads the users twice.
        String permissions = "groups:\n  default:\n    default: true\n    permissions: [x.y, a.*]\nusers:\n"
                + "  not-a-uuid:\n    name: Bad\n    permissions: []\n    groups: []\n"
                + "  nor-this:\n    name: Bad2\n    permissions: []\n    groups: []\n"
                + "  " + alex + ":\n    name: Alex\n    permissions: [alex.own]\n    groups: []\n";
        Path file = Paths.get("target", "it", "bungee", "plugins", "TPerms", "permissions.yml");
        try (Host proxy = new Host(Host.PROXY, "bungee", Map.of("config.yml", "backend:\n  type: yaml\n", "permissions.yml", permissions), siteProperty)) {
            proxy.expect("§2[TPerms] Existe uma versao mais recente (1.1) que a sua atual (1.0)!");
            proxy.send("join Steve");
            proxy.send("join Alex");
            assertTrue(proxy.check("Steve", "x.y"));
            assertTrue(proxy.check("Steve", "a.b.c"));
            assertFalse(proxy.check("Steve", "b.c"));
            assertTrue(proxy.check("Alex", "alex.own"));
            // The saved file no longer holds the two non-UUID keys.
            assertFalse(Files.readString(file).contains("Bad"));

            // The plug-in rewrote the file in block style, so x.y is found as '- x.y'; the flow
            // list written above holds no such text.
            Files.writeString(file, Files.readString(file).replace("- x.y", "- b.c"));
            proxy.send("tpermreload");
            proxy.expect("to console: §aO plugin foi recarregado!");
            assertTrue(proxy.check("Steve", "b.c"));
            assertFalse(proxy.check("Steve", "x.y"));
            // Run by Steve, who was given no admin node on the proxy, the command is expected to
            // print the version line instead of reloading.
            proxy.send("as Steve tpermreload");
            proxy.expect("to Steve: §a[TPerms] §dv1.0 criado por §6Kestrel");
        }
    }

    @Test
    void proxyAnswersFromMysqlRowsThatTheServerWrote() throws Exception {
        Db.dropTables();
        try (Host server = new Host(Host.SERVER, "mysql-bukkit", Map.of("config.yml", Db.MYSQL_CONFIG))) {
            server.send("perm group vip create true");
            server.send("perm group vip add a.b");
            server.send("join Steve");
            // The queued writes land before the stop ends.
            server.send("stop");
            server.expect("O plugin foi desativado.");
        }
        try (Host proxy = new Host(Host.PROXY, "mysql-bungee", Map.of("config.yml", Db.MYSQL_CONFIG))) {
            proxy.send("join Steve");
            assertTrue(proxy.check("Steve", "a.b"));
            assertFalse(proxy.check("Steve", "a.c"));
            proxy.send("tpermreload");
            proxy.expect("O plugin foi recarregado!");
            assertTrue(proxy.check("Steve", "a.b"));

            // A lookup that fails is not taken for a new player: the stored row answers once read.
            Db.execute("INSERT INTO `permusers` VALUES (?, 'Alex', 'kept', '')", UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString());
            // The rename keeps Alex's row but makes queries on permusers fail while he joins.
            Db.execute("RENAME TABLE `permusers` TO `permusers_off`");
            proxy.send("join Alex");
            assertFalse(proxy.check("Alex", "kept"));
            Db.execute("RENAME TABLE `permusers_off` TO `permusers`");
            assertTrue(proxy.check("Alex", "kept"));
        }
    }
}
