/*
 * Runs the DDL migration tool through the executor EnumDMDataType picks for the arguments. It runs
 * against one MaxCompute stub for the class and a new DLI stub for each test. The tool's settings
 * live in a static Properties of PropertyUtils, reached by reflection and cleared and refilled
 * before each test with the stub endpoints and a fresh output folder. Settings one test adds
 * therefore do not carry over. Tests read the generated SQL files under the run folder and inspect
 * the databases, tables, columns and options the DLI engine ends up with.
 */
package com.huawei.dli.migration.mc.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.odps.OdpsStubServer;
import com.dlistub.server.DliStubServer;
import com.dlistub.server.SqlEngine;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.migration.mc.meta.dto.EnumDMDataType;
import com.huawei.dli.migration.mc.meta.exception.ChecksInvalidateParamException;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DDL migration jobs, run as DataMigrationApp.main runs them (main itself ends the JVM), against the MaxCompute
 * stand-in (data in /mc/mc-data.json) and a fresh DLI stand-in per test.
 */
class DataMigrationAppTest {
    @TempDir
    static Path obsRoot;

    private static OdpsStubServer mc;

    private static Properties props;

    private DliStubServer dli;

    @BeforeAll
    static void startMaxCompute() throws Exception {
        mc = OdpsStubServer.start(0, Paths.get(DataMigrationAppTest.class.getResource("/mc/mc-data.json").toURI()));
        // conf/client.properties names fixed ports: the settings are set here instead
        Field field = PropertyUtils.class.getDeclaredField("PROPERTIES");
        field.setAccessible(true);
        props = (Properties) field.get(null);
    }

    @AfterAll
    static void stopMaxCompute() throws Exception {
        mc.stop();
    }

    @BeforeEach
    void startDli() throws Exception {
        // All DLI stubs share obsRoot, so folders made under it by one test stay there for the
        // others.
        dli = DliStandIn.start(obsRoot, "ak", "sk", "dliproject");
        props.clear();
        props.setProperty("mcEndpoint", mc.getEndpoint());
        props.setProperty("mcAccessId", "id");
        props.setProperty("mcAccessKey", "key");
        props.setProperty("mcAccessIdKeyEnable", "true");
        // A new random folder per test lets run() find exactly one run folder inside it.
        props.setProperty("mcOutputPath", "target/mc-meta-test/" + UUID.randomUUID());
        props.setProperty("region", "region1");
        props.setProperty("projectId", "dliproject");
        props.setProperty("ak", "ak");
        props.setProperty("sk", "sk");
        props.setProperty("dliEndPoint", "127.0.0.1:" + dli.getPort());
    }

    @AfterEach
    void stopDli() {
        dli.stop();
    }

    /** Runs the tool; returns the run's output folder. */
    private static Path run(String... args) throws Exception {
        // The arguments both choose the executor and are passed to it; exc performs the run.
        EnumDMDataType.of(args).getExecutor(args).exc();
        File[] runs = new File(PropertyUtils.getAbsMCOutputPath()).listFiles();
        assertEquals(1, runs.length);
        return runs[0].toPath();
    }

    private TreeSet<String> dliTables(String db) {
        return dli.getEngine().tables(db).stream().map(t -> t.name).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void fullMigration() throws Exception {
        Path out = run("-dbName", "p1");

        // Generated files sit under all/ by kind: dliddl holds the DLI table and view DDL per
        // database, and dlimcddl holds the mc_ tables that read MaxCompute.
        String ddl = read(out.resolve("all/dliddl/p1.sql"));
        assertTrue(ddl.contains("CREATE TABLE IF NOT EXISTS `p1`.`orders`("), ddl);
        assertTrue(ddl.contains("amount DECIMAL(38,18)"), ddl);
        assertTrue(ddl.contains("create view if not exists p1.v_users as select uid, name from p1.users;"), ddl);
        String source = read(out.resolve("all/dlimcddl/mc_p1.sql"));
        assertTrue(source.contains("USING odps OPTIONS(endpoint \"" + mc.getEndpoint() + "\""), source);
        assertTrue(source.contains("project \"p1\""), source);
        // The view exists only in p1. mc_p1 holds the three tables, with provider odps.
        assertEquals(new TreeSet<>(Arrays.asList("orders", "refunds", "users", "v_users")), dliTables("p1"));
        assertTrue(dli.getEngine().table("p1", "v_users").isView());
        assertEquals(new TreeSet<>(Arrays.asList("orders", "refunds", "users")), dliTables("mc_p1"));
        assertEquals("odps", dli.getEngine().table("mc_p1", "orders").provider);
    }

    @Test
    void externalTablesOnObs() throws Exception {
        Files.createDirectories(obsRoot.resolve("bkt"));
        Path out = run("-dbName", "p1", "-tblType", "obs", "-tblPath", "obs://bkt/wh", "-tblFormat", "orc");

        assertTrue(read(out.resolve("all/dliddl/p1.sql")).contains("STORED AS orc LOCATION 'obs://bkt/wh/p1.db/orders'"));
        SqlEngine.Table orders = dli.getEngine().table("p1", "orders");
        assertEquals("obs://bkt/wh/p1.db/orders", orders.location);
        assertEquals("orc", orders.format);
        assertTrue(Files.isDirectory(obsRoot.resolve("bkt/wh/p1.db/orders")));
        assertTrue(Files.isDirectory(obsRoot.resolve("bkt/wh/p1.db/users")));
    }

    @Test
    void incrementalRunTakesNewAndChangedTables() throws Exception {
        // the state of an earlier run: orders changed in MaxCompute since (lastDDLTime 2024-03-01)
        dli.getEngine().run("CREATE DATABASE p1; CREATE TABLE p1.orders(id BIGINT) USING parquet;"
            + "CREATE DATABASE mc_p1; CREATE TABLE mc_p1.orders(id BIGINT) USING parquet", null, new HashMap<>(), false, "me");

        // With a start time and createChange, changed tables are written under changed/ and new
        // ones under new/. users and v_users are not taken, so p1 ends with just orders and
        // refunds.
        Path out = run("-dbName", "p1", "-startTime", "2024-02-01-00:00:00", "-createChange", "true");

        assertTrue(read(out.resolve("changed/dliddl/p1.sql")).contains("`p1`.`orders`"));
        assertTrue(read(out.resolve("new/dliddl/p1.sql")).contains("`p1`.`refunds`"));
        assertEquals(new TreeSet<>(Arrays.asList("orders", "refunds")), dliTables("p1"));
        // The earlier orders had only id; the run rebuilds it with id, amount, ts and ds.
        List<String> columns = dli.getEngine().table("p1", "orders").columns.stream().map(c -> c.name)
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("id", "amount", "ts", "ds"), columns);
    }

    @Test
    void renamedDatabaseKeepsTheMaxComputeProject() throws Exception {
        // dbDLIName puts the tables in DLI database dw, while the mc_dw table still reads project
        // p1.
        run("-dbName", "p1", "-tblName", "users", "-dbDLIName", "dw");

        assertEquals(Collections.singleton("users"), dliTables("dw"));
        assertEquals("p1", dli.getEngine().table("mc_dw", "users").options.get("project"));
    }

    @Test
    void ownerTakesAllItsProjects() throws Exception {
        // The run folder's name ends with "@" followed by the owner. Both of its projects become a
        // database and an mc_ database, next to default.
        Path out = run("-owner", "ALIYUN$me");

        assertTrue(out.getFileName().toString().endsWith("@ALIYUN$me"));
        assertEquals(Arrays.asList("default", "mc_p1", "mc_p2", "p1", "p2"),
            dli.getEngine().databases().stream().map(d -> d.name).sorted().collect(Collectors.toList()));
        assertEquals(Collections.singleton("items"), dliTables("p2"));
    }

    @Test
    void justExecuteViewCreatesOnlyViews() throws Exception {
        // justExecuteView limits the run to views. users is created first so v_users has its
        // table, and mc_p1 stays empty.
        props.setProperty("justExecuteView", "true");
        dli.getEngine().run("CREATE DATABASE p1; CREATE TABLE p1.users(uid BIGINT, name STRING) USING parquet", null,
            new HashMap<>(), false, "me");

        run("-dbName", "p1");

        assertEquals(new TreeSet<>(Arrays.asList("users", "v_users")), dliTables("p1"));
        assertTrue(dliTables("mc_p1").isEmpty());
    }

    @Test
    void commentsWithAQuote() throws Exception {
        // The apostrophes in the database, table and column comments come through intact.
        run("-dbName", "p3");

        assertEquals("Ann's project", dli.getEngine().databases().stream().filter(d -> d.name.equals("p3"))
            .findFirst().get().comment);
        SqlEngine.Table notes = dli.getEngine().table("p3", "notes");
        assertEquals("Ann's notes", notes.comment);
        assertEquals("a note's text", notes.columns.get(0).comment);
    }

    @Test
    void changedViewIsCreatedAgainInItsDatabase() throws Exception {
        // its text names the table notes of its own database
        dli.getEngine().run("CREATE DATABASE p3; CREATE TABLE p3.notes(n STRING) USING parquet", null, new HashMap<>(),
            false, "me");

        // Creating p3.notes first gives the changed view its table, so v_notes is created next to
        // it in p3.
        run("-dbName", "p3", "-startTime", "2024-02-01-00:00:00", "-createChange", "true");

        assertEquals(new TreeSet<>(Arrays.asList("notes", "v_notes")), dliTables("p3"));
    }

    @Test
    void compressionStyleOfTheConfig() throws Exception {
        props.setProperty("compressionStyle", "gzip");
        Path out = run("-dbName", "p1", "-tblName", "users");
        // gzip is written into TBLPROPERTIES as parquet.compression.
        assertTrue(read(out.resolve("all/dliddl/p1.sql")).contains("TBLPROPERTIES('parquet.compression'='gzip')"));

        // one the format does not take: with tableFailedSkip the table is left out, and the run goes on
        props.setProperty("compressionStyle", "zstd");
        props.setProperty("tableFailedSkip", "true");
        // The second run needs a new output folder, since run() expects exactly one run folder.
        props.setProperty("mcOutputPath", "target/mc-meta-test/" + UUID.randomUUID());
        out = run("-dbName", "p1", "-tblName", "users");
        // With tableFailedSkip, the rejected table goes under tableError/dliddl, starting with a
        // comment line naming the table, format, style and cause.
        assertTrue(read(out.resolve("tableError/dliddl/p1.sql")).startsWith("-- [table=users][tableFormat=parquet,"
            + "compressionStyle=zstd]invalid compressionStyle in config"));
    }

    @Test
    void harmlessMistakesAreRefused() {
        // Both refusals come as ChecksInvalidateParamException with a fixed message: an obs table
        // type with no path, and the unsupported format xml.
        ChecksInvalidateParamException noPath = assertThrows(ChecksInvalidateParamException.class,
            () -> run("-dbName", "p1", "-tblType", "obs"));
        assertEquals("table path can't be empty for external table", noPath.getMessage());
        ChecksInvalidateParamException format = assertThrows(ChecksInvalidateParamException.class,
            () -> run("-dbName", "p1", "-tblFormat", "xml"));
        assertEquals("table format not support", format.getMessage());
    }
}
