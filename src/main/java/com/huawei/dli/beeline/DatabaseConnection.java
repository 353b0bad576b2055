/*
 * Keeps the -u URL and its properties, opens the Connection through DriverManager on the first
 * getConnection call, and returns that same Connection on each later call.
 */
package com.huawei.dli.beeline;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The connection to the URL given with -u, opened on first use.
 */
class DatabaseConnection {
    private final String url;
    private final Properties info;
    private Connection connection;

    DatabaseConnection(String url, Properties info) {
        this.url = url;
        this.info = info;
    }

    Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(url, info);
        }
        return connection;
    }

    /**
     * Does nothing when the connection was never opened.
     */
    void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
