/*
 * Runs the DataMigration and DataVerification command-line tools against a MaxCompute stub and a
 * DLI stub, in a fixed order where each test relies on the files and tables earlier ones left.
 * Setup computes five daily partition values and writes the client.properties the tools read from
 * the class path. It also creates on DLI the target tables plus the mc_ tables that read
 * MaxCompute, and routes the DataMigration logger into an in-memory writer. Helpers read job files
 * back from the output folder and counts from the DLI engine. Between migration and verification,
 * the MaxCompute stub is restarted with yesterday's partition changed.
 */
package com.huawei.dli.migration.mc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.odps.OdpsStubServer;
import com.dlistub.server.DliStubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.dvtools.DataVerification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * DataMigration and DataVerification from their mains against the MaxCompute and DLI stand-ins, in the order a
 * user runs them: migrate, check the result, find a changed partition, verify the counts, rerun.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataToolsTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** t1's partition values: the five days up to yesterday (yyyyMMdd). */
    private static final List<String> DAYS = new ArrayList<>();

    @TempDir
    static Path tmp;

    private static OdpsStubServer mc;

    private static DliStubServer dli;

    private static File out;

    private static Path conf;

    /**
     * Collects DataMigration log messages, one per line, so the check_result report can be
     * searched.
     */
    private static final StringWriter LOG = new StringWriter();

    @BeforeAll
    static void start() throws Exception {
        // i runs from 5 down to 1, one day being 86,400,000 ms. DAYS thus holds the day five days
        // back first and yesterday last, at DAYS.get(4).
        for (int i = 5; i >= 1; i--) {
            DAYS.add(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - i * 86_400_000L)));
        }
        // client.properties names this stub's endpoint, which is why the later restart reuses the
        // same port.
        mc = OdpsStubServer.start(0, mcData(false));
        dli = DliStandIn.start(tmp.resolve("obs"), "ak", "sk", "proj");
        // the tools read /client.properties from the classpath folder and write under its parent
        Path classes = Paths.get(DataToolsTest.class.getClassLoader().getResource("").toURI());
        // The file is written into the test classes folder itself and is deleted again in stop.
        conf = Files.write(classes.resolve("client.properties"), Arrays.asList("region=r1", "ak=ak", "sk=sk",
            "projectId=proj", "dliEndPoint=127.0.0.1:" + dli.getPort(), "queueName=default",
            "mcEndpoint=" + mc.getEndpoint(), "mcAccessId=id", "mcAccessKey=key", "mcOutputPath=data-tools-test",
            "threadNum=2", "timeoutSec=60", "aliDefaultProject=p1", "aliSum=true", "aliLastModified=0"));
        // Output goes to data-tools-test beside the classes folder, matching mcOutputPath.
        // Deleting it first keeps job files from an earlier run out of the counts.
        out = classes.getParent().resolve("data-tools-test").toFile();
        FileUtils.deleteDirectory(out);
        // what DataMigrationApp creates on DLI: the target tables, and mc_<project> tables reading MaxCompute
        String odps = " USING odps OPTIONS(endpoint \"" + mc.getEndpoint() + "\", project \"%s\", table \"%s\", "
            + "accessId \"id\", accessKey \"key\")";
        // String.format fills each OPTIONS clause with the MaxCompute project and table the mc_
        // table reads.
        sql("CREATE DATABASE p1; CREATE DATABASE mc_p1; CREATE DATABASE p2; CREATE DATABASE mc_p2;"
            + "CREATE TABLE p1.t1(id BIGINT, ds STRING) USING parquet PARTITIONED BY(ds);"
            + "CREATE TABLE mc_p1.t1(id BIGINT, ds STRING)" + String.format(odps, "p1", "t1") + " PARTITIONED BY(ds);"
            + "CREATE TABLE p1.u1(uid BIGINT) USING parquet; CREATE TABLE mc_p1.u1(uid BIGINT)"
            + String.format(odps, "p1", "u1") + "; CREATE TABLE p2.u2(k BIGINT, amount DECIMAL(10,2)) USING parquet;"
            + "CREATE TABLE mc_p2.u2(k BIGINT, amount DECIMAL(10,2))" + String.format(odps, "p2", "u2"));
        LoggerContext logs = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n")
            .build(), null, LOG, "test", false, true);
        // The appender is started before use, since Log4j drops events sent to an appender that is
        // not started.
        appender.start();
        Configurator.setLevel(DataMigration.class.getName(), Level.INFO);
        // The appender is attached to the DataMigration logger config at INFO. updateLoggers then
        // makes the running loggers pick up the changed configuration.
        logs.getConfiguration().getLoggerConfig(DataMigration.class.getName()).addAppender(appender, null, null);
        logs.updateLoggers();
    }

    @AfterAll
    static void stop() throws Exception {
        mc.stop();
        dli.stop();
        Files.delete(conf);
    }

    /** Two projects of owner o1: p1 with t1 (ids 1, 2 in each partition) and u1, p2 with u2 (a DECIMAL column). */
    private static Path mcData(boolean yesterdayChanged) throws Exception {
        // In the changed variant, the closing bracket of yesterday's rows is swapped for a third
        // row plus a lastModifiedTime of now. That partition then reads [[1], [2], [3]] with a
        // fresh modification time.
        String changed = ", [3]], \"lastModifiedTime\": \""
            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"";
        // Every partition has two rows, so a migrated range holds twice as many rows as it has
        // partitions.
        String partitions = DAYS.stream().map(day -> "{\"spec\": \"ds='" + day + "'\", \"createTime\": "
            + "\"2024-01-01 00:00:00\", \"rows\": [[1], [2]" + (yesterdayChanged && day.equals(DAYS.get(4)) ? changed : "]")
            + "}").collect(Collectors.joining(", "));
        Path file = tmp.resolve("mc.json");
        Files.write(file, ("{\"projects\": [{\"name\": \"p1\", \"owner\": \"o1\", \"createTime\": \"2024-01-01 00:00:00\","
            + " \"tables\": [{\"name\": \"t1\", \"createTime\": \"2024-01-01 00:00:00\", \"columns\": [{\"name\": \"id\","
            + " \"type\": \"BIGINT\"}], \"partitionKeys\": [{\"name\": \"ds\", \"type\": \"STRING\"}], \"partitions\": ["
            + partitions + "]}, {\"name\": \"u1\", \"createTime\": \"2024-01-01 00:00:00\", \"columns\": [{\"name\":"
            + " \"uid\", \"type\": \"BIGINT\"}], \"rows\": [[1], [2]]}]}, {\"name\": \"p2\", \"owner\": \"o1\", "
            + "\"createTime\": \"2024-01-01 00:00:00\", \"tables\": [{\"name\": \"u2\", \"createTime\": "
            + "\"2024-01-01 00:00:00\", \"columns\": [{\"name\": \"k\", \"type\": \"BIGINT\"}, {\"name\": \"amount\", \"type\":"
            + " \"DECIMAL(10,2)\"}], \"rows\": [[1, 1.50], [2, 2.25], [3, 7.25]]}]}]}")
            .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs SQL straight on the DLI engine and returns the first column of the first row as a long,
     * or -1 when there are no rows. This fits count queries; setup DDL goes through the same path.
     */
    private static long sql(String sql) throws Exception {
        List<Object[]> rows = dli.getEngine().run(sql, null, new HashMap<>(), false, "").rows;
        return rows.isEmpty() ? -1 : ((Number) rows.get(0)[0]).longValue();
    }

    /** The job files of a table's folder by partition spec (or noPart). */
    private static List<JsonNode> jobs(String folder) throws Exception {
        // Lists only the top level of the folder and skips statistics.json, which holds the range
        // totals rather than a job.
        List<JsonNode> jobs = new ArrayList<>();
        for (File f : FileUtils.listFiles(new File(out, "data/" + folder), new String[] {"json"}, false)) {
            if (!f.getName().equals("statistics.json")) {
                jobs.add(JSON.readTree(f));
            }
        }
        // Specs look like ds='yyyyMMdd', so text order is date order. Index i then lines up with
        // DAYS.get(i + 2) in the range.
        jobs.sort((a, b) -> a.get("partition_spec").asText().compareTo(b.get("partition_spec").asText()));
        return jobs;
    }

    private static String range() {
        // The range folder is the start and end specs joined by "_" and percent-encoded, with %3D
        // for "=" and %27 for the quote.
        return "p1/t1/ds%3D%27" + DAYS.get(2) + "%27_ds%3D%27" + DAYS.get(4) + "%27";
    }

    @Test
    @Order(1)
    void migratesARangeOfPartitions() throws Exception {
        // The range runs from three days back to yesterday, inclusive: three partitions of two
        // rows each. That gives six records in and out, six rows in p1.t1, and none for the day
        // before the start.
        DataMigration.main(new String[] {"--dbName", "p1", "--tblNames", "t1", "--startPartitionSpec",
            "ds='" + DAYS.get(2) + "'", "--endPartitionSpec", "ds='" + DAYS.get(4) + "'"});
        List<JsonNode> jobs = jobs(range());
        assertEquals(3, jobs.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("ds='" + DAYS.get(i + 2) + "'", jobs.get(i).get("partition_spec").asText());
            assertEquals("FINISHED", jobs.get(i).get("status").asText());
            assertEquals(2, jobs.get(i).get("result_count").asLong());
        }
        JsonNode stat = JSON.readTree(new File(out, "data/" + range() + "/statistics.json"));
        assertEquals(6, stat.get("input_record_count").asLong());
        assertEquals(6, stat.get("output_record_count").asLong());
        assertEquals(6, sql("select count(1) from p1.t1"));
        assertEquals(0, sql("select count(1) from p1.t1 where ds = '" + DAYS.get(1) + "'"));
    }

    @Test
    @Order(2)
    void migratesATableWithoutPartitions() throws Exception {
        // A table without partitions gets one job, whose spec is noPart.
        DataMigration.main(new String[] {"--dbName", "p1", "--tblNames", "u1"});
        JsonNode job = jobs("p1/u1").get(0);
        assertEquals("noPart", job.get("partition_spec").asText());
        assertEquals("FINISHED", job.get("status").asText());
        assertEquals(2, sql("select count(1) from p1.u1"));
    }

    @Test
    @Order(3)
    void migratesTheTablesOfANamePrefix() throws Exception {
        // The prefix u selects u2 in p2, and all three of its rows arrive.
        DataMigration.main(new String[] {"--dbName", "p2", "--tblNamePrefix", "u"});
        assertEquals(3, jobs("p2/u2").get(0).get("result_count").asLong());
        assertEquals(3, sql("select count(1) from p2.u2"));
    }

    @Test
    @Order(4)
    void harmlessMistakesRunNoJob() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        // The help text goes to System.out, so the stream is captured here and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(help, true, "UTF-8"));
        try {
            // Giving --tblNames and --tblNamePrefix together is refused, with a message saying
            // they are mutually exclusive.
            DataMigration.main(new String[] {"--dbName", "p1", "--tblNames", "u1", "--tblNamePrefix", "u"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(help.toString("UTF-8").contains("mutually exclusive"));
        // hr is not a partition key of t1, so no job folder appears for it. data/p1/t1 still holds
        // only the range folder from the first test.
        DataMigration.main(new String[] {"--dbName", "p1", "--tblNames", "t1", "--startPartitionSpec", "hr='1'"});
        assertFalse(new File(out, "data/p1/t1/hr%3D%271%27_last").exists());
        assertEquals(1, new File(out, "data/p1/t1").list().length);
    }

    @Test
    @Order(5)
    void checkResultReportsEachRun() {
        // Clears earlier log text so only this run's report is searched.
        LOG.getBuffer().setLength(0);
        DataMigration.main(new String[] {"--extendOp", "check_result"});
        assertTrue(LOG.toString().contains("all are successful"), LOG.toString());
        assertFalse(LOG.toString().contains("failed tables"), LOG.toString());
    }

    @Test
    @Order(6)
    void checkModifyResetsTheJobOfAChangedPartition() throws Exception {
        // mcData writes lastModifiedTime to the second. Waiting a second places the new time after
        // the earlier migration runs.
        Thread.sleep(1000);
        int port = mc.getPort();
        // Restarting on the same port keeps the mcEndpoint in client.properties valid.
        mc.stop();
        mc = OdpsStubServer.start(port, mcData(true));
        DataMigration.main(new String[] {"--extendOp", "check_modify", "--dbName", "p1", "--tblNames", "t1"});
        List<JsonNode> jobs = jobs(range());
        // Only yesterday's job, last by spec, is reset: its status is emptied and its
        // partition_record_num becomes the new count 3. The day before stays FINISHED.
        assertEquals("", jobs.get(2).get("status").asText());
        assertEquals(3, jobs.get(2).get("partition_record_num").asLong());
        assertEquals("FINISHED", jobs.get(1).get("status").asText());
    }

    @Test
    @Order(7)
    void dataVerificationComparesTheCountsOfTwoProjects() throws Exception {
        // At this point DLI holds the old two rows of yesterday's partition, while MaxCompute has
        // three.
        DataVerification.main(new String[] {"--owner", "o1"});
        File dir = new File(out, "verification");
        // The CSV has a header plus one line each for t1, u1 and u2, four lines in all. t1's check
        // query is limited to yesterday's partition.
        List<String> tables = Files.readAllLines(new File(dir, "AllTableInfo.csv").toPath());
        assertEquals("p1,t1,true,ds,\"select count(1) as cnt,sum(id) from p1.t1 where 1=1  and ds = " + DAYS.get(4)
            + ";\"", tables.get(1));
        assertEquals(4, tables.size());
        File[] results = dir.listFiles((d, name) -> name.startsWith("DataVerification_"));
        List<String> lines = Files.readAllLines(results[0].toPath());
        // Each result line appends the metric, the two values and their difference as a percent of
        // the first. For cnt, 3 against 2 gives 1/3, which is 33.33...; for sum(id), 6 against 3
        // gives 50.0.
        assertEquals(tables.get(1) + ",cnt,3,2,33.33333333333333", lines.get(1));
        assertEquals(tables.get(1) + ",sum(id),6,3,50.0", lines.get(2));
        assertEquals(tables.get(3) + ",sum(k),6,6,0.0", lines.get(6));
        // The DECIMAL sums agree on both sides: 1.50 + 2.25 + 7.25 = 11.00.
        assertEquals(tables.get(3) + ",sum(amount),11.00,11.00,0.0", lines.get(7));
    }

    @Test
    @Order(8)
    void rerunModifyRunsTheResetJob() throws Exception {
        // rerun_modify runs the reset job, so yesterday's partition now has 3 rows and the table
        // 7, that is 6 - 2 + 3.
        DataMigration.main(new String[] {"--extendOp", "rerun_modify", "--dbName", "p1", "--tblNames", "t1"});
        assertEquals(3, jobs(range()).get(2).get("result_count").asLong());
        assertEquals(3, sql("select count(1) from p1.t1 where ds = '" + DAYS.get(4) + "'"));
        assertEquals(7, sql("select count(1) from p1.t1"));
    }
}
