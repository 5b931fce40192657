package me.welmetec.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import me.welmetec.permissions.core.api.PermsAPI;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftHumanEntity;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.junit.jupiter.api.Test;

import standin.UpdateSite;

/**
 * The Bukkit half in this JVM, enabled by the stand-in server as a server enables it.
 */
class BukkitPluginTest {

    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    private static String permissionsYml() throws Exception {
        return Files.readString(BukkitServer.FOLDER.resolve("permissions.yml"));
    }

    @Test
    void yamlGrantsGroupsAppliesAndStoresChanges() throws Exception {
        BukkitServer server = BukkitServer.start(null);
        server.run("perm group default add x.y");
        server.run("perm group default add a.*");
        server.run("join Steve");
        assertTrue(server.check("Steve", "x.y"));
        assertTrue(server.check("Steve", "a.b.c"));
        assertFalse(server.check("Steve", "a"));
        assertFalse(server.check("Steve", "b.c"));
        // A node or a nearer wildcard that another plug-in sets to false denies.
        Field perm = CraftHumanEntity.class.getDeclaredField("perm");
        perm.setAccessible(true);
        PermissionAttachment other = ((PermissibleBase) perm.get(Bukkit.getPlayer(STEVE))).addAttachment(null);
        other.setPermission("x.y", false);
        other.setPermission("a.b.*", false);
        assertFalse(server.check("Steve", "x.y"));
        assertFalse(server.check("Steve", "a.b.c"));
        assertTrue(server.check("Steve", "a.c"));

        server.run("perm user Steve add b.c");
        server.run("perm group vip create");
        server.run("perm user Steve addgroup vip");
        server.run("perm group vip add v.w");
        assertTrue(server.check("Steve", "b.c"));
        assertTrue(server.check("Steve", "v.w"));
        assertTrue(permissionsYml().contains("- b.c"));
        assertTrue(permissionsYml().contains("- v.w"));

        server.run("perm group vip remove v.w");
        assertFalse(server.check("Steve", "v.w"));
        server.run("perm group vip add v.w");
        server.run("perm user Steve removegroup vip");
        assertFalse(server.check("Steve", "v.w"));
        server.run("perm user Steve addgroup vip");
        server.run("perm group vip delete");
        assertFalse(server.check("Steve", "v.w"));
        assertFalse(permissionsYml().contains("vip"));
        server.run("perm group default add *");
        assertTrue(server.check("Steve", "any.node"));

        assertEquals("Steve", PermsAPI.getUser(STEVE).getName());
        assertSame(PermsAPI.getUser(STEVE), PermsAPI.getUser("Steve"));
        assertTrue(PermsAPI.getGroup("default").getPermissions().contains("*"));

        // Disable puts the original permissible back; the changes are there after a new enable.
        server.stop();
        assertFalse(server.check("Steve", "x.y"));
        server.enable();
        server.run("join Steve");
        assertTrue(server.check("Steve", "x.y"));
        assertTrue(server.check("Steve", "b.c"));
        server.run("quit Steve");
        assertFalse(server.check("Steve", "x.y"));
    }

    @Test
    void reloadTakesDisabledGroupsFromConfig() throws Exception {
        BukkitServer server = BukkitServer.start(null);
        server.run("perm group default add x.y");
        server.run("join Steve");
        server.run("perm user Steve add b.c");
        Files.writeString(BukkitServer.FOLDER.resolve("config.yml"), "backend:\n  type: yaml\ndisabled-groups: [default]\n");
        assertTrue(server.run("perm reload").contains("O plugin foi recarregado!"));
        assertFalse(server.check("Steve", "x.y"));
        assertTrue(server.check("Steve", "b.c"));
    }

    @Test
    void commandShowsAndAnswersOthersWrongUsageAndUnknownNames() throws Exception {
        BukkitServer server = BukkitServer.start(null);
        server.run("join Steve");
        server.run("perm user Steve add b.c");
        assertTrue(server.run("perm user Steve").contains("Grupos: §fdefault\nto console: §a Permissoes: §fb.c"));
        server.run("perm user Steve remove b.c");
        assertFalse(server.check("Steve", "b.c"));
        assertTrue(server.run("perm group default").contains("(padrao: true)"));
        assertEquals("to console: §aGrupos: §fdefault", server.run("perm groups").trim());
        assertEquals("to Steve: §a[TPerms] §dv1.0 criado por §6Kestrel", server.run("as Steve perm groups").trim());
        assertTrue(server.run("perm user Steve add").contains("§cUso correto:"));
        assertTrue(server.run("perm group nope add x").contains("§cGrupo nao encontrado: nope"));
        assertTrue(server.run("perm user Steve addgroup nope").contains("§cGrupo nao encontrado: nope"));
        assertTrue(server.run("perm user Alex").contains("§cUsuario nao encontrado: Alex"));
        assertTrue(server.run("perm group default create").contains("ja existe"));
    }

    @Test
    void tabCompletesWordsAndNames() throws Exception {
        BukkitServer server = BukkitServer.start(null);
        server.run("join Steve");
        server.run("perm group vip create");
        assertEquals("tab: [group, groups]", server.run("tab console perm gr").trim());
        assertEquals("tab: [vip]", server.run("tab console perm group v").trim());
        assertEquals("tab: [Steve]", server.run("tab console perm user ").trim());
        assertEquals("tab: [addgroup]", server.run("tab console perm user Steve addg").trim());
        assertEquals("tab: [default]", server.run("tab console perm user Steve addgroup d").trim());
        assertEquals("tab: []", server.run("tab Steve perm ").trim());
    }

    @Test
    void sqliteKeepsChangesAcrossRestart() throws Exception {
        // The type is matched in any case.
        keepsChangesAcrossRestart("backend:\n  type: SQLite\ndisabled-groups: []\n");
    }

    @Test
    void mysqlKeepsChangesAcrossRestart() throws Exception {
        Db.dropTables();
        keepsChangesAcrossRestart(Db.MYSQL_CONFIG);
    }

    @Test
    void mysqlFailureIsLoggedAndTakenForNoStoredUser() throws Exception {
        Db.dropTables();
        // An unreachable server is logged at enable, not a crash: /perm is there.
        assertTrue(BukkitServer.start(Db.MYSQL_CONFIG.replace("3306", "1")).run("perm groups").contains("Grupos:"));

        // A stored user whose lookup fails is not replaced by a new one.
        BukkitServer server = BukkitServer.start(Db.MYSQL_CONFIG);
        Db.execute("INSERT INTO `permusers` VALUES (?, 'Steve', 'kept', '')", STEVE.toString());
        Db.execute("RENAME TABLE `permusers` TO `permusers_off`");
        server.run("join Steve");
        Db.execute("RENAME TABLE `permusers_off` TO `permusers`");
        server.run("quit Steve");
        server.run("join Steve");
        assertTrue(server.check("Steve", "kept"));
    }

    /**
     * Changes typed back to back, then a stop at once: the queued writes run in order and all land.
     */
    private void keepsChangesAcrossRestart(String config) throws Exception {
        BukkitServer server = BukkitServer.start(config);
        server.run("perm group g create true");
        server.run("perm group g add a");
        server.run("perm group g add b");
        server.run("perm group g add c");
        server.run("join Steve");
        server.run("perm user Steve add x");
        server.run("perm user Steve add y");
        server.stop();
        server.enable();
        server.run("join Steve");
        for (String permission : new String[] {"a", "b", "c", "x", "y"}) {
            assertTrue(server.check("Steve", permission), permission);
        }
        assertFalse(server.check("Steve", "z"));
    }

    @Test
    void updateCheckSaysUpToDateOrThatTheSiteFailed() throws Exception {
        Path versions = Files.writeString(Files.createTempFile("versions", ".json"), "{\"TPerms\": {\"1.0\": \"Primeira\"}}");
        HttpServer site = UpdateSite.start(versions.toFile(), 0);
        System.setProperty("tperms.update-url", "http://127.0.0.1:" + site.getAddress().getPort() + "/siteapi/checkversion.php");
        try {
            assertTrue(BukkitServer.start(null).printed().contains("§e[TPerms] O plugin ja esta em sua ultima versao."));
            site.stop(0);
            assertTrue(BukkitServer.start(null).printed().contains("§c[TPerms] Falha ao contatar o site."));
        } finally {
            site.stop(0);
            System.clearProperty("tperms.update-url");
        }
    }
}
