/*
 * DriverManager offers each URL to connect, which checks it with ConnectionResource.acceptURL and,
 * on a match, builds a ConnectionResource from the URL and properties and wraps it in a new
 * DliConnection.
 */
package com.huawei.dli.jdbc;

import com.huawei.dli.jdbc.utils.ConnectionResource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs jdbc:dli://host[:port]/projectId?key=value;key=value (also jdbc:uquery://
 * and jdbc:luxor://). Loading the class registers it with DriverManager.
 */
public class DliDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new DliDriver());
        } catch (SQLException e) {
            // Rethrown unchecked because a static initializer cannot throw SQLException; the class
            // then fails to load, and Class.forName reports an ExceptionInInitializerError.
            throw new IllegalStateException("Failed to register the DLI driver", e);
        }
    }

    /**
     * Returns null for a URL of another driver, as DriverManager expects.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null lets DriverManager go on to its other drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        return new DliConnection(ConnectionResource.constructConnectionResource(info, url));
    }

    @Override
    public boolean acceptsURL(String url) {
        return ConnectionResource.acceptURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPropertyInfo");
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
