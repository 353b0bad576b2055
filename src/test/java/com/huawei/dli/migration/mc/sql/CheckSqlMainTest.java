/*
 * Runs the SQL migration tool's check, submit and convert modes end to end and checks the files
 * they write. A shared install root is built once: a client.properties that points at a
 * DliStubServer on a free local port, plus a copy of the compiled classes under lib/classes. Check
 * and submit tests start CheckSqlMain in a child JVM inside that root and read the JSON statistics
 * it leaves under check-sql-output/<input folder name>. Convert tests call the main methods in
 * this JVM and find their outputs, whose names end in a varying suffix, by glob. Inputs go into a
 * per-test folder, while the server and the install root are shared by every test.
 */
package com.huawei.dli.migration.mc.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.dli.migration.mc.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of CheckSqlMain and DLIMConvertSqlMain. Convert runs in-process and reads the rules from
 * the classpath conf/ folder. Check and submit run the tool in its own JVM from an install root
 * (conf/ first on the classpath, the classes in lib/), against the DLI stand-in.
 */
class CheckSqlMainTest {
    /**
     * One mapper reads both the statistics files and the converted script JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path root;

    /**
     * A fresh folder per test keeps each test's inputs and convert outputs apart, so the
     * single-match globs in only() see just this test's files.
     */
    @TempDir
    Path dir;

    /**
     * Started in install() and stopped in stop(); its port is known only after start, so it must
     * start before client.properties is written.
     */
    private static DliStubServer server;

    @BeforeAll
    static void install() throws Exception {
        // Port 0 lets the system pick a free port; the same ak, sk and project id are written into
        // client.properties below, so the child signs its requests with the values the server was
        // started with.
        server = DliStubServer.start(0, "ak", "sk", "p1");
        write(root.resolve("conf/client.properties"), "region=r1\nak=ak\nsk=sk\nprojectId=p1\nqueueName=default\n"
                + "dliEndPoint=127.0.0.1:" + server.getPort() + "\n");
        // Copies the location the main classes were loaded from into lib/classes;
        // FileUtils.copyDirectory needs that location to be a folder, so this expects the tests to
        // run from compiled class folders rather than a jar.
        FileUtils.copyDirectory(new File(CheckSqlMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                root.resolve("lib/classes").toFile());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs CheckSqlMain in a JVM of the install root; returns its exit code and output. */
    private static Object[] tool(String... args) throws Exception {
        return tool(root, args);
    }

    /**
     * Uses the java binary of the running JVM. conf comes first on the classpath, so the child
     * reads the install root's client.properties before anything of the same name on the test
     * classpath; the test classpath comes last and supplies the libraries. The trust store
     * properties let the child's TLS calls accept the server's certificate.
     */
    private static Object[] tool(Path home, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + DliStubServer.keystorePath(),
                "-Djavax.net.ssl.trustStorePassword=" + DliStubServer.KEYSTORE_PASSWORD, "-cp",
                home.resolve("conf") + File.pathSeparator + home.resolve("lib/classes") + File.pathSeparator
                        + System.getProperty("java.class.path"), CheckSqlMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The working directory is home, so relative inputs such as "rel" or "job.sql" resolve
        // under it; stderr is merged into stdout, leaving one stream to drain.
        Process process = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so the child can't block on a full pipe; the
        // result is {Integer exit code, String output}, which callers cast.
        String out = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        return new Object[] {process.waitFor(), out};
    }

    private static Path write(Path file, String text) throws IOException {
        // Creates missing parent folders, so nested inputs such as sub/b.txt can be written in one
        // call.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    /**
     * Only finds output of runs whose home is root; callers pass the input folder's own name, e.g.
     * "scripts" for dir/scripts.
     */
    private static JsonNode stats(String input, String name) throws IOException {
        return JSON.readTree(root.resolve("check-sql-output").resolve(input).resolve(name).toFile());
    }

    /** The one entry of folder whose name matches glob, e.g. sqls_result_*. */
    private static Path only(Path folder, String glob) throws IOException {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, glob)) {
            stream.forEach(found::add);
        }
        // Zero or several matches fail here, with the glob and the found list in the message.
        assertEquals(1, found.size(), glob + " in " + found);
        return found.get(0);
    }

    @Test
    void checkCountsWhatTheServiceAcceptsAndAsksToCommentSet() throws Exception {
        Path in = dir.resolve("scripts");
        write(in.resolve("a.sql"), "-- two statements\ncreate table t1 (id int);\nselect id from no_such_table;\n");
        write(in.resolve("sub/b.txt"), "set spark.sql.x=1;\nselect 1;\n");
        write(in.resolve("c.md"), "not checked");

        // a.sql holds two statements and sub/b.txt two; c.md is skipped, which gives total_file 2
        // and total_sql 4.
        Object[] run = tool("-m", "check", in.toString());

        assertEquals(0, run[0], (String) run[1]);
        JsonNode check = stats("scripts", "check-stats.json");
        assertEquals(2, check.get("total_file").asInt());
        assertEquals(4, check.get("total_sql").asInt());
        // Of the four, the set line is reported as Should comment and the no_such_table query with
        // a not-found message, which leaves two passing.
        assertEquals(2, check.get("pass_sql").asInt());
        List<String> messages = new ArrayList<>();
        // Each entry is joined as "sql | message" so the text and its verdict match in one string;
        // the set entry's sql has lost its semicolon, while the failing select keeps it.
        stats("scripts", "sql-stats.json").forEach(s -> messages.add(s.get("sql").asText() + " | " + s.get("message").asText()));
        assertTrue(messages.contains("set spark.sql.x=1 | Should comment"), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("select id from no_such_table; | ") && m.contains("no_such_table\" not found")),
                messages.toString());
    }

    @Test
    void checkSplitsAfterAnEndCommentFindsTruncAndCountsPassedFiles() throws Exception {
        Path in = dir.resolve("more");
        // The trailing comment after the first semicolon must not join the next statement, so
        // ok.sql counts as two statements.
        write(in.resolve("ok.sql"), "select 1; -- the first\nselect 2;\n");
        write(in.resolve("trunc.sql"), "select trunc(2.5);\n");

        Object[] run = tool("-m", "check", in.toString());

        assertEquals(0, run[0], (String) run[1]);
        JsonNode check = stats("more", "check-stats.json");
        // Three statements in all; only trunc.sql fails, so pass_sql is 2 and pass_file is 1
        // (ok.sql alone).
        assertEquals(3, check.get("total_sql").asInt());
        assertEquals(2, check.get("pass_sql").asInt());
        assertEquals(1, check.get("pass_file").asInt());
        List<String> udfs = new ArrayList<>();
        stats("more", "sql-stats.json").forEach(s -> udfs.add(s.get("unsupported_udf").asText()));
        assertTrue(udfs.contains("TRUNC("), udfs.toString());
    }

    /** No -db and a relative folder: no database in the path; a failed folder marker is one failed statement. */
    @Test
    void submitGoesOnAfterAStatementFails() throws Exception {
        // Written under root because the child runs there and is given the relative path "rel".
        write(root.resolve("rel/a.sql"), "create table t9 (id int) using parquet location 'obs://nosuch/t9';\nselect 1;\n");

        Object[] run = tool("-m", "submit", "-outTable", "true", "rel");

        assertEquals(0, run[0], (String) run[1]);
        JsonNode sqls = stats("rel", "sql-stats.json");
        assertEquals(2, sqls.size(), sqls.toString());
        assertTrue(sqls.get(0).get("sql").asText().contains("'obs://nosuch-1/t9'"), sqls.toString());
        assertFalse(sqls.get(0).get("is_pass").asBoolean());
        assertTrue(sqls.get(1).get("is_pass").asBoolean(), sqls.toString());
    }

    /** Submit reads <root>/conf/client.properties under a root whose name holds a space. */
    @Test
    void submitFromAnInstallRootWithASpace() throws Exception {
        // Copies conf and lib under a folder whose name has a space, so both the classpath and the
        // working directory contain it.
        Path home = dir.resolve("my tools");
        FileUtils.copyDirectory(root.resolve("conf").toFile(), home.resolve("conf").toFile());
        FileUtils.copyDirectory(root.resolve("lib").toFile(), home.resolve("lib").toFile());
        write(dir.resolve("spaced/a.sql"), "create database if not exists spaced;\n");

        Object[] run = tool(home, "-m", "submit", "-db", "default", dir.resolve("spaced").toString());

        assertEquals(0, run[0], (String) run[1]);
        // Looks in the server's engine rather than the tool output: the database exists only if
        // the statement reached the server.
        assertTrue(server.getEngine().databases().stream().anyMatch(d -> d.name.equals("spaced")), (String) run[1]);
    }

    @Test
    void submitRunsEveryStatementInTheGivenDatabase() throws Exception {
        Path in = dir.resolve("jobs");
        // "insert into t1\nselect 1;" spans two lines but is one statement, so a.sql has five, and
        // the fifth (index 4) is the failing one.
        write(in.resolve("a.sql"), "create database if not exists db1;\ncreate table t1 (id int);\n"
                + "insert into t1\nselect 1;\nselect count(*) from db1.t1;\nselect * from no_such_table;\n");

        Object[] run = tool("-m", "submit", "-db", "db1", in.toString());

        assertEquals(0, run[0], (String) run[1]);
        JsonNode check = stats("jobs", "check-stats.json");
        assertEquals(5, check.get("total_sql").asInt());
        assertEquals(4, check.get("pass_sql").asInt());
        JsonNode failed = stats("jobs", "sql-stats.json").get(4);
        assertEquals("select * from no_such_table;", failed.get("sql").asText());
        assertFalse(failed.get("is_pass").asBoolean());
    }

    @Test
    void missingPathArgumentPrintsTheUsage() throws Exception {
        Object[] run = tool("-m", "convert");

        // Exit code 1 plus the usage text when no script path is given.
        assertEquals(1, run[0]);
        assertTrue(((String) run[1]).contains("The command do not have <sql script file>."), (String) run[1]);
        assertTrue(((String) run[1]).contains("usage: check-sql [options] <sql script file>"), (String) run[1]);
    }

    @Test
    void dlimConvertSqlMainConvertsAFolderOfPlainSql() throws IOException {
        Path sqls = dir.resolve("sqls");
        write(sqls.resolve("a.sql"), "set odps.sql.allow.fullscan=true;\nselect tolower(name), getdate() from t1;\n");
        write(sqls.resolve("sub/b.txt"), "create table t2 (id bigint, ts datetime) lifecycle 30;\n");
        write(sqls.resolve("c.script"), "select tolower(x) from t;\n");

        // Runs in this JVM; "-tag true" adds a --[validRules] line naming the rules applied before
        // each changed statement.
        DLIMConvertSqlMain.main(new String[] {"-tag", "true", sqls.toString()});

        // The result folder sits beside the input and holds a folder named after it, with the same
        // relative layout.
        Path out = only(dir, "sqls_result_*").resolve("sqls");
        // The set line is commented out under comment_set, and converted statements end with "; ",
        // a trailing space included.
        assertEquals(Arrays.asList("--[validRules]comment_set", "-- set odps.sql.allow.fullscan=true; ",
                "--[validRules]tolower,getdate", "select lower(name), current_timestamp() from t1; "), lines(out.resolve("a.sql")));
        assertEquals(Arrays.asList("--[validRules]ddl_datetime,ddl_lifecycle", "create table t2 (id bigint, ts timestamp); "),
                lines(out.resolve("sub/b.txt")));
        // The .script file comes out unchanged: tolower stays, and no trailing space is added.
        assertEquals(Arrays.asList("select tolower(x) from t;"), lines(out.resolve("c.script")));
        // The input folder is left as written.
        assertEquals(Arrays.asList("set odps.sql.allow.fullscan=true;", "select tolower(name), getdate() from t1;"),
                lines(sqls.resolve("a.sql")));
    }

    @Test
    void convertZipWritesAConvertedZipBesideIt() throws IOException {
        Path sqls = dir.resolve("pack");
        write(sqls.resolve("sub/a.sql"), "select wm_concat(',', name) from t3 group by id;\n");
        Path zip = dir.resolve("pack.zip");
        ZipUtils.zip(sqls.toFile(), zip.toFile());

        // "-script false" makes the .sql file inside the zip go through plain SQL conversion.
        CheckSqlMain.main(new String[] {"-m", "convert", "-script", "false", zip.toString()});

        Path result = only(dir, "pack_result_*.zip");
        try (ZipFile zipFile = new ZipFile(result.toFile())) {
            // The entry ends with "; " and the platform line separator, so the expected text
            // depends on the OS.
            assertEquals("select concat_ws(',', collect_list(name)) from t3 group by id; " + System.lineSeparator(),
                    new String(IOUtils.toByteArray(zipFile.getInputStream(zipFile.getEntry("sub/a.sql"))),
                            StandardCharsets.UTF_8));
        }
        assertTrue(Files.exists(sqls.resolve("sub/a.sql")), "the folder beside the zip stays");
    }

    @Test
    void convertSingleFileWritesAConvertedCopy() throws Exception {
        Path file = write(dir.resolve("job.sql"), "select cast(x AS DATETIME), lastday(d) from t4;\n");

        // A single file gives job_dli_*.sql beside it.
        CheckSqlMain.main(new String[] {"-m", "convert", "-tag", "true", file.toString()});

        assertEquals(Arrays.asList("--[validRules]lastday,cast_datetime", "select cast(x AS TIMESTAMP), last_day(d) from t4; "),
                lines(only(dir, "job_dli_*.sql")));

        // A bare relative name, typed in the input's folder, writes beside it too.
        Files.copy(file, root.resolve("job.sql"));
        // The child's working directory is root, so "job.sql" resolves to root/job.sql and the
        // output lands there; without -tag, no validRules line is written.
        Object[] run = tool("-m", "convert", "job.sql");
        assertEquals(0, run[0], (String) run[1]);
        assertEquals(Arrays.asList("select cast(x AS TIMESTAMP), last_day(d) from t4; "), lines(only(root, "job_dli_*.sql")));
    }

    @Test
    void convertScriptsRewritesDliSqlScriptsAndWritesSubmitFiles() throws IOException {
        Path scripts = dir.resolve("scripts");
        // A DLISQL script whose content uses \n breaks; s2 is a Shell script and must pass through
        // untouched.
        write(scripts.resolve("s1.script"), "{\"name\":\"s1\",\"type\":\"DLISQL\",\"content\":\"use db1;\\nselect toupper(x)\\nfrom t;\","
                + "\"configuration\":{\"k\":\"v\"}}");
        write(scripts.resolve("s2.script"), "{\"name\":\"s2\",\"type\":\"Shell\",\"content\":\"echo toupper\"}");

        CheckSqlMain.main(new String[] {"-m", "convert", "-script", "true", scripts.toString()});

        JsonNode s1 = JSON.readTree(only(dir, "scripts_result_*").resolve("scripts/s1.script").toFile());
        // Lines are joined again with \r\n in the result JSON, use db1 is commented out and the
        // configuration object is kept; the submit copy holds the same content as plain lines.
        assertEquals("-- use db1; \r\nselect upper(x)\r\nfrom t; ", s1.get("content").asText());
        assertEquals("v", s1.get("configuration").get("k").asText());
        assertEquals(Arrays.asList("-- use db1; ", "select upper(x)", "from t; "),
                lines(only(dir, "scripts_submit_*").resolve("scripts/s1.script")));
        assertEquals("echo toupper", JSON.readTree(only(dir, "scripts_result_*").resolve("scripts/s2.script").toFile())
                .get("content").asText());
    }

    @Test
    void convertMcJsonWritesOneSubmitFilePerSqlNode() throws IOException {
        Path export = dir.resolve("export");
        // Three nodes: one with an empty filePropertyContent, one with fileType 10 named n1, one
        // with fileType 6. Only the second yields a submit file, named <source base
        // name>_<fileName>_1.json.
        write(export.resolve("nodes.json"), "[{\"fileContent\":\"select 2;\",\"nodeContent\":\"{}\",\"filePropertyContent\":\"\"},"
                + "{\"fileContent\":\"select toupper(a) from t;\",\"nodeContent\":\"{}\","
                + "\"filePropertyContent\":\"{\\\"fileType\\\":\\\"10\\\",\\\"fileName\\\":\\\"n1\\\"}\",\"other\":1},"
                + "{\"fileContent\":\"echo\",\"nodeContent\":\"{}\",\"filePropertyContent\":\"{\\\"fileType\\\":\\\"6\\\"}\"}]");

        CheckSqlMain.main(new String[] {"-m", "convert", "-mcJson", "true", export.toString()});

        Path submit = only(dir, "export_submit_*").resolve("export");
        assertEquals(Arrays.asList("nodes_n1_1.json"), Arrays.asList(submit.toFile().list()));
        assertEquals(Arrays.asList("select upper(a) from t; "), lines(submit.resolve("nodes_n1_1.json")));
    }
}
