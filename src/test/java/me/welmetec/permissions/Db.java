package me.welmetec.permissions;

import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Test helper for the SQL storages: the MariaDB that .ci/run starts, and waiting for the rows that
 * the plug-in writes asynchronously.
 */
final class Db {

    static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/tperms";
    static final String MYSQL_CONFIG = "backend:\n  type: mysql\n  host: 127.0.0.1\n  port: 3306\n"
            + "  database: tperms\n  username: tperms\n  password: tperms\ndisabled-groups: []\n";

    static void dropTables() throws SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL, "tperms", "tperms")) {
            connection.createStatement().execute("DROP TABLE IF EXISTS `permusers`, `permgroups`");
        }
    }

    /**
     * Polls the query, which takes one parameter, until its first column is the expected value,
     * for 10 seconds at most.
     */
    static void waitFor(String url, String sql, String parameter, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        try (Connection connection = DriverManager.getConnection(url, "tperms", "tperms")) {
            while (true) {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, parameter);
                    ResultSet result = statement.executeQuery();
                    if (result.next() && expected.equals(result.getString(1))) {
                        return;
                    }
                } catch (SQLException ex) {
                    // The tables may not be there yet.
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("No " + expected + " from " + sql + " for " + parameter);
                }
                Thread.sleep(50);
            }
        }
    }
}
