/*
 * Runs statements of the DLI dialect through the Kyuubi JDBC engine against a DLI stub server. The
 * engine is configured through the single shared KyuubiConf that JdbcSQLEngine returns. Setup
 * points that configuration at the stub with the result cache off, then creates databases and
 * tables by feeding SQL lines to host, which returns what the engine host prints. Tests change
 * settings such as the BI type, the URL or the cache switch on that shared object and put them
 * back in a finally block, because later tests read the same object.
 */
package com.huawei.dli.kyuubi.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.kyuubi.jdbc.cache.SchemaTableAsyncCache;
import com.huawei.dli.kyuubi.jdbc.utils.DliConnectionUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.kyuubi.config.KyuubiConf;
import org.apache.kyuubi.engine.jdbc.JdbcEngineHost;
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;
import org.apache.kyuubi.engine.jdbc.operation.DliDialect;
import org.apache.kyuubi.engine.jdbc.session.JdbcSessionImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statements of the DLI dialect (transformer chain, result cache, warmer) run as the engine runs them, against the
 * DLI stand-in.
 */
class DlikyuubiStatmentTest {
    /**
     * One static configuration object: each set or unset on it is seen by the engine code run here
     * and by every later test.
     */
    private static final KyuubiConf CONF = JdbcSQLEngine.kyuubiConf();
    private static final String URL_KEY = "kyuubi.engine.jdbc.connection.url";
    private static final String AK_KEY = DliKyuubiConst.ACCESS_KEY;

    @TempDir
    static Path obsRoot;
    private static DliStubServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = DliStandIn.start(obsRoot, "ak", "sk", "p1");
        url = "jdbc:dli://127.0.0.1:" + server.getPort() + "/p1";
        // The result cache starts disabled so statements reach the stub each time. Only the two
        // cache tests switch it on, and they switch it off again.
        CONF.set(URL_KEY, url).set("kyuubi.engine.jdbc.driver.class", "com.huawei.dli.jdbc.DliDriver")
            .set(DliKyuubiConst.REGION_KEY, "r1").set(DliKyuubiConst.QUEUE_KEY, "q1")
            .set(DliKyuubiConst.DEFAULT_DATABASE_KEY, "db1").set(AK_KEY, "ak").set(DliKyuubiConst.SECRET_KEY, "sk")
            .set(DliKyuubiConst.PROJECT_ID, "p1").set(DliKyuubiConst.CACHE_TIME_THREAD_NUM, "2")
            .set(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE, "false");
        // dw.sales is partitioned by ds, which is why the column listing for it has ds after id.
        host("create database db1", "create database db2", "create table db1.orders (id int, name string)",
            "insert into db1.orders values (1, 'a'), (2, 'b'), (3, 'c')", "create table db1.items (id int)",
            "create table db2.logs (line string)", "create database dw",
            "create table dw.sales (id int, ds string) using parquet partitioned by (ds)");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Joins the lines with newlines into one reader for JdbcEngineHost.run and returns the trimmed
     * UTF-8 output. Each statement is echoed as "> " plus its text, followed by a header line and
     * one line per row with tab-separated values, or by "(no result)".
     */
    private static String host(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JdbcEngineHost.run(new BufferedReader(new StringReader(String.join("\n", lines))),
            new PrintStream(out, true, "UTF-8"));
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void eachBiToolsStatementGoesThroughItsTransformer() throws Exception {
        // Each case holds the BI type (null for none), the statement, then the expected header and
        // rows.
        String[][] cases = {
            // BI type, statement, the rows it answers (header first)
            {null, "show schemas like 'db%'", "namespace", "db1", "db2"},
            {null, "show schemas like '%2'", "namespace", "db2"},
            {null, "set -v", "properties", "k1=v1"},
            {null, "set names utf8", "(no result)"},
            {"fine", "select current_database()", "current_database()", "db1"},
            {"grafana", "SELECT table_name FROM information_schema.TABLES WHERE table_schema='db1'",
                "table_name", "items", "orders"},
            {"grafana", "SELECT column_name, data_type FROM information_schema.columns WHERE table_schema='dw' AND "
                + "table_name='sales'", "column_name\tdata_type", "id\tint", "ds\tstring"},
            {"grafana", "SELECT @@session.transaction_isolation", "@@session.transaction_isolation", "REPEATABLE-READ"},
            {"superset", "describe db1.orders", "col_name\tdata_type\tcomment", "id\tint\tnull", "name\tstring\tnull"},
            {"tableau", "show tables in db1 like 'ord%'", "tab_name", "orders"},
            {"dbt", "/* {\"app\": \"dbt\"} */ select count(*) from db1.orders", "COUNT(*)", "3"},
            {"yongHong", "show tables", "tab_name", "items", "orders"},
            {"power", "select id from db1.orders order by id limit 1, 2", "id", "1", "2"},
            {"metabase", "select `name` from db1.orders where `id` = 2", "name", "b"},
        };
        try {
            for (String[] c : cases) {
                if (c[0] == null) {
                    CONF.unset(DliKyuubiConst.BI_TYPE);
                } else {
                    CONF.set(DliKyuubiConst.BI_TYPE, c[0]);
                }
                // Only the last case's BI type gets the enginetype parameter on the URL; every
                // other case uses the plain URL.
                CONF.set(URL_KEY, "metabase".equals(c[0]) ? url + "?enginetype=hetuEngine" : url);
                // The expected text is rebuilt from the case: its first entry becomes the echoed
                // "> " line and the statement entry is removed. For example, {null, "set names
                // utf8", "(no result)"} must print "> set names utf8" then "(no result)".
                List<String> expected = new ArrayList<>(Arrays.asList(c));
                expected.set(0, "> " + c[1]);
                expected.remove(1);
                // The BI type and statement form the failure message, so a broken case names
                // itself.
                assertEquals(String.join("\n", expected), host(c[1]), c[0] + ": " + c[1]);
            }
        } finally {
            // Restores the plain URL and clears the BI type even when a case fails, since later
            // tests share CONF.
            CONF.set(URL_KEY, url).unset(DliKyuubiConst.BI_TYPE);
        }
    }

    /**
     * The timeout runs the test in its own thread, so a hang in the engine fails the test instead
     * of blocking the whole run.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aResultClosedHalfReadIsServedFromTheCacheNextTime() throws Exception {
        CONF.set(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE, "true").set(DliKyuubiConst.BI_TYPE, "superset");
        DliDialect dialect = new DliDialect();
        try (Connection conn = DliConnectionUtils.newConnection(CONF)) {
            Statement statement = dialect.createStatement(conn, 1000);
            statement.execute("create table db2.tmp (a int, b string)");
            // Only the first row is read before the statement is closed, leaving the result half
            // consumed.
            statement.execute("describe db2.tmp");
            assertTrue(statement.getResultSet().next());
            statement.close();
            statement = dialect.createStatement(conn, 1000);
            statement.execute("drop table db2.tmp");
            // The table is gone by now, yet both columns a and b come back. The answer is
            // therefore served from the cache the first describe filled.
            statement.execute("describe db2.tmp");
            ResultSet rs = statement.getResultSet();
            List<String> columns = new ArrayList<>();
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
            assertEquals(Arrays.asList("a", "b"), columns);
        } finally {
            CONF.set(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE, "false").unset(DliKyuubiConst.BI_TYPE);
        }
    }

    @Test
    void theWarmerFillsTheCache() throws Exception {
        CONF.set(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE, "true").set(DliKyuubiConst.BI_TYPE, "tableau");
        try {
            // cacheOnce fills the cache while db2 holds only logs. The table created afterwards
            // stays absent from the answer, which shows the listing came from the cache.
            SchemaTableAsyncCache.cacheOnce();
            host("create table db2.later (a int)");
            assertEquals("> show tables in db2\ntab_name\nlogs", host("show tables in db2"));
        } finally {
            CONF.set(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE, "false").unset(DliKyuubiConst.BI_TYPE);
        }
    }

    @Test
    void aMissingAccessKeyStopsTheSession() {
        // Without the access key, opening a session throws NoSuchElementException. The key is
        // restored for the tests that follow.
        CONF.unset(AK_KEY);
        try {
            assertThrows(NoSuchElementException.class, () -> new JdbcSessionImpl(CONF).open());
        } finally {
            CONF.set(AK_KEY, "ak");
        }
    }
}
