package me.welmetec.permissions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test helper for the SQL storages: the MariaDB that .ci/run starts.
 */
final class Db {

    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/tperms";
    static final String MYSQL_CONFIG = "backend:\n  type: mysql\n  host: 127.0.0.1\n  port: 3306\n"
            + "  database: tperms\n  username: tperms\n  password: tperms\ndisabled-groups: []\n";

    static void dropTables() throws SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL, "tperms", "tperms")) {
            connection.createStatement().execute("DROP TABLE IF EXISTS `permusers`, `permgroups`");
        }
    }
}
