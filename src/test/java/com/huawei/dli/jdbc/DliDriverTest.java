/*
 * Starts a DLI stub server over a temporary folder once for the class. Every test then drives the
 * JDBC driver only through DriverManager, using one shared URL. Setup creates db1 and db2 and
 * fills db1.t with one column of each tested type, in three rows. The last row is null in every
 * column but i. Tests read those rows back, switch databases, pass settings, cap rows or provoke
 * errors, each on a connection it opens itself.
 */
package com.huawei.dli.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.jdbc.model.DliException;
import com.huawei.dli.jdbc.utils.SqlUtils;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DliDriverTest {
    @TempDir
    static Path obsRoot;
    private static DliStubServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = DliStandIn.start(obsRoot, "ak", "sk", "p1");
        // The project id sits in the path and the settings follow the question mark, separated by
        // semicolons. Tests therefore extend the URL by appending ";name=value" pairs such as
        // databasename.
        url = "jdbc:dli://127.0.0.1:" + server.getPort() + "/p1?queuename=q1;regionname=r1;accesskey=ak;secretkey=sk";
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            st.execute("create database db1");
            st.execute("create database db2");
            st.execute("create table db1.t (b boolean, i int, l bigint, d double, m decimal(10,2), s string, dt date,"
                + " ts timestamp)");
            // The third row has i = 3 and nulls elsewhere. Ordering by i puts it last, where the
            // query test checks null handling.
            st.execute("insert into db1.t values (true, 1, 10000000000, 1.5, 12.34, 'one', date '2024-01-02',"
                + " timestamp '2024-01-02 03:04:05'), (false, 2, 2, 2.5, 0.5, 'two', date '2024-02-03',"
                + " timestamp '2024-02-03 04:05:06'), (null, 3, null, null, null, null, null, null)");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void queryReadsEveryTypeByIndexAndLabel() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url + ";databasename=db1");
            ResultSet rs = conn.createStatement().executeQuery("select * from t order by i")) {
            // Column 5 is decimal(10,2), so the metadata reports Types.DECIMAL with scale 2. The
            // BigDecimal checks below depend on that scale.
            assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(5));
            assertEquals(2, rs.getMetaData().getScale(5));
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(10000000000L, rs.getLong(3));
            assertEquals(1.5, rs.getDouble(4));
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(5));
            assertEquals("one", rs.getString(6));
            assertEquals(Date.valueOf("2024-01-02"), rs.getDate(7));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(8));
            assertTrue(rs.next());
            assertFalse(rs.getBoolean("b"));
            assertEquals(2, rs.getInt("i"));
            assertEquals(2L, rs.getLong("l"));
            assertEquals(2.5, rs.getDouble("d"));
            // BigDecimal.equals compares scale. The inserted 0.5 must therefore come back as 0.50,
            // carrying the column's scale of 2, for this to pass.
            assertEquals(new BigDecimal("0.50"), rs.getBigDecimal("m"));
            assertEquals("two", rs.getString("s"));
            assertEquals(Date.valueOf("2024-02-03"), rs.getDate("dt"));
            assertEquals(Timestamp.valueOf("2024-02-03 04:05:06"), rs.getTimestamp("ts"));
            assertTrue(rs.next());
            // A SQL NULL read through getLong yields 0, as JDBC prescribes. wasNull is what tells
            // it apart from a stored zero.
            assertEquals(0L, rs.getLong("l"));
            assertTrue(rs.wasNull());
            assertNull(rs.getObject("ts"));
            assertFalse(rs.next());
        }
    }

    @Test
    void useChangesTheCurrentDatabase() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url + ";databasename=db1")) {
            Statement st = conn.createStatement();
            // execute returns false because use produces no result set. The connection's own
            // record of its database follows the switch.
            assertFalse(st.execute("use db2"));
            assertEquals("db2", ((DliConnection) conn).getConnRes().getDatabaseName());
            // The unqualified table is created in db2, so the switch reached the server as well.
            // show tables answers the table name in its second column.
            st.execute("create table u (x int)");
            ResultSet rs = st.executeQuery("show tables in db2");
            assertTrue(rs.next());
            assertEquals("u", rs.getString(2));
        }
    }

    @Test
    void setAnnotationAndConnectionSettingsGoAsJobConf() throws SQLException {
        Properties props = new Properties();
        props.setProperty("spark.sql.shuffle.partitions", "3");
        try (Connection conn = DriverManager.getConnection(url, props)) {
            // getSetConfSql builds a set statement. Joined by a semicolon and newline with a query
            // that reads the same key, both go in one executeQuery, and the rows returned are the
            // reading, with value 7.
            ResultSet rs = conn.createStatement().executeQuery(
                SqlUtils.getSetConfSql("spark.sql.a", "7") + ";\nset spark.sql.a");
            assertTrue(rs.next());
            assertEquals("7", rs.getString("value"));
            // A property handed to getConnection is readable the same way, so connection
            // properties reach the session as settings.
            rs = conn.createStatement().executeQuery("set spark.sql.shuffle.partitions");
            assertTrue(rs.next());
            assertEquals("3", rs.getString("value"));
        }
    }

    @Test
    void maxRowsEndsTheResult() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url)) {
            Statement st = conn.createStatement();
            // With a limit of 2 the result ends after two rows, although db1.t holds three.
            st.setMaxRows(2);
            ResultSet rs = st.executeQuery("select i from db1.t");
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertFalse(rs.next());
        }
    }

    @Test
    void harmlessMistakesGiveDliException() throws SQLException {
        // Dropping "/p1" leaves no project id. Both this URL and the one without a queue name fail
        // with SQLState JDBC_URL_PARSE_ERROR.
        String noProject = url.replace("/p1?", "?");
        assertEquals("JDBC_URL_PARSE_ERROR",
            assertThrows(DliException.class, () -> DriverManager.getConnection(noProject)).getSQLState());
        String noQueue = url.replace("queuename=q1;", "");
        assertEquals("JDBC_URL_PARSE_ERROR",
            assertThrows(DliException.class, () -> DriverManager.getConnection(noQueue)).getSQLState());

        // With dli.sql.checkNoResultQuery=true, calling executeQuery on a statement that returns
        // no rows, here an insert, is refused with an SQLException.
        Connection conn = DriverManager.getConnection(url + ";dli.sql.checkNoResultQuery=true");
        Statement st = conn.createStatement();
        assertThrows(SQLException.class, () -> st.executeQuery("insert into db1.t values (null, 4, 4, 4, 4, 'x', null, null)"));
        // This connection is closed by hand because the checks that follow need it closed. A
        // statement made before the close fails with SQLState
        // JDBC_CONNECTION_ALREADY_CLOSED_ERROR, and createStatement also throws DliException.
        conn.close();
        assertEquals("JDBC_CONNECTION_ALREADY_CLOSED_ERROR",
            assertThrows(DliException.class, () -> st.execute("select 1")).getSQLState());
        assertThrows(DliException.class, conn::createStatement);
    }
}
