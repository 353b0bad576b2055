/*
 * Stand-in for the DLI cloud service (server side): the SQL engine. Runs the Spark-style statements the
 * program sends on an embedded H2 database; a DLI database is an H2 schema.
 */
package com.dlistub.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class SqlEngine {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String url = "jdbc:h2:mem:dlistub" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    private final Connection keepAlive;

    SqlEngine() {
        try {
            keepAlive = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        try (java.sql.Statement s = keepAlive.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already closed
        }
    }
}
