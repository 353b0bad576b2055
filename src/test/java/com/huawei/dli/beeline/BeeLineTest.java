package com.huawei.dli.beeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeeLineTest {
    private static final InputStream NO_INPUT = new ByteArrayInputStream(new byte[0]);
    @TempDir
    static Path dir;
    private static DliStubServer server;
    private static String url;
    private int code;

    @BeforeAll
    static void start() throws Exception {
        server = DliStandIn.start(dir.resolve("obs"), "ak", "sk", "p1");
        url = "jdbc:dli://127.0.0.1:" + server.getPort() + "/p1?queuename=q1;regionname=r1;accesskey=ak;secretkey=sk";
        // Several -e options, one holding two statements split by a semicolon; any Error in the
        // output fails set-up before the tests run.
        String out = new BeeLineTest().run(NO_INPUT, "-u", url, "-e", "create database db1; create database db2",
            "-e", "create table db1.t (i int, s string)",
            "-e", "insert into db1.t values (1, 'one'), (2, 'two'), (3, null), (4, 'four'), (5, 'five')");
        assertFalse(out.contains("Error"), out);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private String run(InputStream in, String... args) {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true);
        System.setOut(out);
        // Errors go to the same buffer so tests can check messages, and the finally block restores
        // both streams even if begin throws.
        System.setErr(out);
        try {
            code = new BeeLine().begin(args, in);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return buf.toString();
    }

    @Test
    void queriesGivenWithE() {
        String out = run(NO_INPUT, "-u", url, "-e", "show databases", "-e", "select * from db1.t where i < 4 order by i");
        assertEquals(0, code, out);
        assertTrue(out.contains("| db2       |"), out);
        // Row 3's null string prints as NULL, which widens the column to four characters.
        assertTrue(out.contains("| 1 | one  |\n| 2 | two  |\n| 3 | NULL |\n+---+------+\n3 rows selected"), out);
    }

    @Test
    void scriptFile() throws Exception {
        // The script has a comment line, a semicolon inside the 'x;y' literal that must not end
        // its statement, and a last statement with no semicolon.
        Path script = Files.write(dir.resolve("script.sql"), ("-- two tables\nuse db2;\ncreate table f (n int, v string);\n"
            + "insert into f values (7, 'x;y');\nselect v from f").getBytes(StandardCharsets.UTF_8));
        String out = run(NO_INPUT, "-u", url, "-f", script.toString());
        assertEquals(0, code, out);
        assertTrue(out.contains("| x;y |\n+-----+\n1 row selected"), out);
    }

    @Test
    void interactiveUseChangesThePrompt() {
        // The statement split over two lines shows the continuation prompt, and each use puts its
        // database into the main prompt.
        String input = "use db2;\nshow\ndatabases;\nuse db1;\nselect count(*) as n from t;\n";
        String out = run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), "-u", url);
        assertEquals(0, code, out);
        assertTrue(out.startsWith("dli> use db2;"), out);
        assertTrue(out.contains("dli (db2)> show\n    > databases;"), out);
        assertTrue(out.contains("dli (db1)> select count(*) as n from t;"), out);
        assertTrue(out.contains("| 5 |"), out);
    }

    @Test
    void resultLongerThanTheBufferPrintsEveryRow() {
        // A two-row buffer against five result rows; the property is cleared in finally so later
        // runs see it unset.
        System.setProperty("beeline.incrementalBufferRows", "2");
        String out;
        try {
            out = run(NO_INPUT, "-u", url, "-e", "select i from db1.t order by i");
        } finally {
            System.clearProperty("beeline.incrementalBufferRows");
        }
        assertTrue(out.contains("| 1 |\n| 2 |\n| 3 |\n| 4 |\n| 5 |\n+---+\n5 rows selected"), out);
    }

    @Test
    void mistakes() {
        // Without -u, BeeLine prints its usage and exits with code 1.
        String out = run(NO_INPUT, "-e", "show databases");
        assertEquals(1, code);
        assertTrue(out.startsWith("usage: beeline -u <database url>"), out);

        out = run(NO_INPUT, "-u", url, "-e", "select * from db1.nosuch", "-e", "show databases");
        assertEquals(1, code);
        assertTrue(out.contains("Error: SQL job") && out.contains("FAILED"), out);
        assertFalse(out.contains("namespace"), out);
    }
}
