package me.welmetec.permissions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Test helper for the SQL storages: the MariaDB that .ci/run starts.
 */
final class Db {

    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/tperms";
    static final String MYSQL_CONFIG = "backend:\n  type: mysql\n  host: 127.0.0.1\n  port: 3306\n"
            + "  database: tperms\n  username: tperms\n  password: tperms\ndisabled-groups: []\n";

    static void dropTables() throws SQLException {
        execute("DROP TABLE IF EXISTS `permusers`, `permgroups`, `permusers_off`");
    }

    static void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL, "tperms", "tperms");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
