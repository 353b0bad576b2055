/*
 * Exercises the SDK end to end against a local DLI server that is started once for the whole class
 * and keeps its OBS data under the JUnit temporary folder obsRoot. The @BeforeAll step builds one
 * shared DLIInfo and DLIClient. It also creates database v3db with a partitioned sales table
 * holding one row, plus a function, and later tests read these. Tests add their own tables to
 * v3db, so each new table needs a distinct name. Most tests go through the client's SQL and
 * metadata calls; the last few drive CachedResultSet, JsonObsReader, SqlUtils and DateFormatUtils
 * directly on hand-built input.
 */
package com.huawei.dli.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dlistub.server.DliStubServer;
import com.huawei.dli.DliStandIn;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.CsvFormatInfo;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.PartitionSpec;
import com.huawei.dli.sdk.common.StorageType;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Database;
import com.huawei.dli.sdk.meta.FunctionIdentifier;
import com.huawei.dli.sdk.meta.Partition;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.Table;
import com.huawei.dli.sdk.meta.TableIdentifier;
import com.huawei.dli.sdk.meta.types.ArrayType;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType.TypeName;
import com.huawei.dli.sdk.meta.types.PrimitiveType;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.read.impl.CachedResultSet;
import com.huawei.dli.sdk.read.impl.JsonObsReader;
import com.huawei.dli.sdk.util.DateFormatUtils;
import com.huawei.dli.sdk.util.ObsProxy;
import com.huawei.dli.sdk.util.SqlUtils;
import com.huawei.dli.sdk.write.Writer;
import com.obs.services.ObsClient;
import com.obs.services.model.ObsObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The v3-generation jobs through DLIClient, SQLJob, meta.Database and UploadJob, against the DLI
 * stand-in on 127.0.0.1.
 */
class V3SdkTest {
    private static final String AK = "v3-ak";
    private static final String SK = "v3-sk";
    private static final String PID = "v3project";

    @TempDir
    static Path obsRoot;

    private static DliStubServer server;
    private static DLIInfo info;
    private static DLIClient client;

    @BeforeAll
    static void start() throws Exception {
        // The server must be running before v3Info is called, because both endpoints are built
        // from its port.
        server = DliStandIn.start(obsRoot, AK, SK, PID);
        info = v3Info();
        client = new DLIClient(info);
        client.execute("CREATE DATABASE IF NOT EXISTS v3db");
        client.execute("CREATE TABLE v3db.sales (id BIGINT, item STRING, tags ARRAY<STRING>, dt STRING) USING parquet "
            + "PARTITIONED BY (dt)");
        // Only id, item and tags get values here, since dt comes from the PARTITION clause and the
        // array is written as JSON text. The listing and REST-form tests expect exactly this one
        // row and the partition dt=2024-01-01.
        client.execute("INSERT INTO v3db.sales PARTITION (dt='2024-01-01') VALUES (1, 'pen', '[\"a\",\"b\"]')");
        client.execute("CREATE FUNCTION v3db.my_upper AS 'com.example.MyUpper' USING JAR 'obs://udf/my.jar'");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Points the DLI and the LakeFormation endpoints at the same local port, so metadata calls on
     * either catalog reach the one server.
     */
    private static DLIInfo v3Info() {
        DLIInfo dliInfo = new DLIInfo("region1", AK, SK, PID);
        dliInfo.setDliEndpoint("127.0.0.1:" + server.getPort());
        dliInfo.setLfEndpoint("127.0.0.1:" + server.getPort());
        return dliInfo;
    }

    /**
     * Drains rs and adds column 0 read as an int, then closes it. Callers compare only the sum, so
     * the check holds whether result files are read in order or by several threads.
     */
    private static long sumOfFirstColumn(ResultSet rs) throws DLIException {
        long sum = 0;
        while (rs.hasNext()) {
            sum += rs.read().getInt(0);
        }
        rs.close();
        return sum;
    }

    @Test
    void executeAndExecuteQueryReadTypedRows() throws Exception {
        client.execute("CREATE TABLE v3db.typed (id INT, big BIGINT, name STRING, amount DECIMAL(10,2), ok BOOLEAN, "
            + "day DATE, ts TIMESTAMP) USING parquet");
        // The second row is NULL in every column but id, so the typed getters can be checked for
        // null. The name 'a,"b"' holds a comma and quotes, and it must come back unchanged.
        client.execute("INSERT INTO v3db.typed VALUES (1, 10000000000, 'a,\"b\"', 1.50, true, DATE '2024-01-02', "
            + "TIMESTAMP '2024-01-02 03:04:05'), (2, NULL, NULL, NULL, NULL, NULL, NULL)");
        ResultSet rs = client.executeQuery("SELECT * FROM v3db.typed ORDER BY id");
        Row first = rs.read();
        assertEquals(1, first.getInt(0));
        assertEquals(10000000000L, first.getBigint(1));
        assertEquals("a,\"b\"", first.getString(2));
        assertEquals(new BigDecimal("1.50"), first.getDecimal(3));
        assertTrue(first.getBoolean(4));
        assertEquals(Date.valueOf("2024-01-02"), first.getDate(5));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), first.getTimestamp(6));
        Row second = rs.read();
        assertNull(second.getString(2));
        assertNull(second.getDecimal(3));
        assertFalse(rs.hasNext());
        rs.close();
        // A query that matches nothing gives null from the first read instead of throwing.
        assertNull(client.executeQuery("SELECT * FROM v3db.typed WHERE id > 9").read());

        // A failed job surfaces as a DLIException whose message carries both the job state and the
        // server's error text.
        DLIException e = assertThrows(DLIException.class, () -> client.execute("SELECT * FROM v3db.no_such_table"));
        assertTrue(e.getMessage().contains("FAILED") && e.getMessage().contains("no_such_table"), e.getMessage());
    }

    @Test
    void sqlJobReadsSeveralResultFilesInOrderOrCachedAndPreviewsAndExports() throws Exception {
        StringJoiner values = new StringJoiner(", ");
        // Builds one INSERT of 2500 single-value tuples "(1), (2), ...", whose ids sum to 2500 *
        // 2501 / 2 = 3126250.
        for (int i = 1; i <= 2500; i++) {
            values.add("(" + i + ")");
        }
        client.execute("CREATE TABLE v3db.big (id INT) USING parquet");
        client.execute("INSERT INTO v3db.big VALUES " + values);
        long expectedSum = 2500L * 2501 / 2;

        // The three-argument form makes v3db the default database, so the bare table name big
        // resolves.
        SQLJob job = new SQLJob(info, "v3db", "SELECT id FROM big");
        assertEquals(expectedSum, sumOfFirstColumn(job.submitQuery()));
        assertEquals(2500, job.getResultCount());
        // a result object holding only a blank line, after the first file, is passed over
        try (Stream<Path> files = Files.list(obsRoot.resolve("dli-job-result/" + PID + "/" + job.getJobId()))) {
            Path first = files.filter(f -> f.getFileName().toString().startsWith("part-00000")).findFirst().get();
            // The result folder is obsRoot/dli-job-result/<project>/<job id>. A copy named after
            // the first part file with ".blank" appended is written there, holding only a newline.
            Files.write(Paths.get(first + ".blank"), "\n".getBytes(StandardCharsets.UTF_8));
        }
        // getResultSet reads the same job's result again, and the sum must still be 3126250 with
        // the blank object present.
        assertEquals(expectedSum, sumOfFirstColumn(job.getResultSet()));

        DLIInfo cacheInfo = v3Info();
        // The 2500-row result is above threshold 100, and the assertion below expects getResultSet
        // to hand back a CachedResultSet read by two threads.
        cacheInfo.setUseCacheReader(true);
        cacheInfo.setCacheReaderThreshold(100);
        cacheInfo.setCacheReaderThreads(2);
        SQLJob cachedJob = new SQLJob(cacheInfo, "SELECT id FROM v3db.big");
        cachedJob.submit();
        ResultSet cached = cachedJob.getResultSet();
        assertTrue(cached instanceof CachedResultSet);
        assertEquals(expectedSum, sumOfFirstColumn(cached));

        // The preview of the 2500-row result is expected to hold exactly 1000 rows.
        assertEquals(1000, cachedJob.previewJobResult().size());
        ResultSet exported = cachedJob.exportResult(10);
        int n = 0;
        while (exported.hasNext()) {
            // Only non-null rows are counted, so a null returned by read while hasNext is still
            // true does not raise n above 10.
            n += exported.read() == null ? 0 : 1;
        }
        exported.close();
        assertEquals(10, n);
    }

    @Test
    void listCatalogs() throws Exception {
        // Only the lakeformation catalog is listed, although the loop below also queries "dli".
        assertEquals(Collections.singletonList("lakeformation"), client.listCatalogs());
    }

    @Test
    void listingsOnDliAndLakeFormationCatalogs() throws Exception {
        assertTrue(client.listDatabases().contains("v3db"));
        assertTrue(client.listTables("v3db").contains("sales"));
        // on "dli" each call below runs the form without a catalog, e.g. listDatabases("v3*"), listPartitions(db, t)
        for (String catalog : Arrays.asList("dli", "lakeformation")) {
            // The pattern "v3*" matches v3db alone; lifedb, made by another test, cannot match it.
            assertEquals(Collections.singletonList("v3db"), client.listDatabases(catalog, "v3*"), catalog);
            List<TableIdentifier> ids = client.listTables(catalog, "v3db", "sal*", new String[] {"TABLE"});
            assertEquals("v3db.sales", ids.get(0).getDatabaseName() + "." + ids.get(0).getTableName(), catalog);
            Table sales = client.listTables(catalog, "v3db", "sales").get(0);
            assertEquals(Arrays.asList("id", "item", "tags", "dt"),
                sales.getColumns().stream().map(Column::getName).collect(Collectors.toList()), catalog);
            assertEquals("array<string>", sales.getColumns().get(2).getType().getName(), catalog);
            assertTrue(sales.getColumns().get(3).isPartitionColumn(), catalog);
            assertEquals(Collections.singletonList("dt=2024-01-01"), client.listPartitions(catalog, "v3db", "sales"));
            FunctionIdentifier func = client.listFunctions(catalog, "v3db", "my*").get(0);
            assertEquals("v3db.my_upper", func.toString(), catalog);
        }
        // An unknown catalog yields an empty list rather than an exception.
        assertTrue(client.listDatabases("no_such_catalog", null).isEmpty());
    }

    @Test
    void databaseAndTableLifecycle() throws Exception {
        client.execute("CREATE DATABASE lifedb");
        Database db = Database.builder().dliClient(client).databaseName("lifedb").build();
        // The fourth argument true marks dt as a partition column, which getPartitionColumns later
        // reports.
        Column dt = new Column("dt", new PrimitiveType(TypeName.STRING), null, true);
        db.createDliTable("events", "events", Arrays.asList(new Column("id", new PrimitiveType(TypeName.INT), "the id"),
            new Column("tags", new ArrayType(new PrimitiveType(TypeName.STRING))), dt));
        List<Column> csvCols = Collections.singletonList(new Column("k", new PrimitiveType(TypeName.INT)));
        CsvFormatInfo csv = CsvFormatInfo.builder().withColumnHeader(true).delimiter(";").build();
        db.createObsTable("ext", "csv", csvCols, StorageType.CSV, "obs://lake/ext", csv);
        // An empty location is rejected with "Missing location define", and the table "bad" is
        // never created.
        DLIException noPath = assertThrows(DLIException.class,
            () -> db.createObsTable("bad", null, csvCols, StorageType.CSV, "", csv));
        assertEquals("Missing location define", noPath.getMessage());
        // listTables(null) returns every table of lifedb, in the order events, ext.
        assertEquals(Arrays.asList("events", "ext"), db.listTables(null));

        Table events = db.getTable("events");
        assertEquals(Collections.singletonList("dt"), events.getPartitionColumns());
        assertEquals("the id", events.getColumns().get(0).getDescription());
        // A table made by createDliTable reports parquet as its data type.
        assertEquals("parquet", events.getDataType());
        Table ext = db.getTable("ext");
        assertEquals("csv", ext.getDataType());
        assertEquals("obs://lake/ext", ext.getLocation());

        client.execute("INSERT INTO lifedb.events PARTITION (dt='d1') VALUES (1, '[\"x\"]'), (2, NULL)");
        assertEquals(Collections.singletonList("dt=d1"), events.listPartitions());
        Partition part = events.getPartition(new PartitionSpec("dt=d1"));
        assertEquals("dt=d1", part.getPartitionName());
        // The count of 2 includes the row whose tags is NULL.
        assertEquals(2, part.getNumRows());
        assertTrue(part.getLocation().endsWith("/dt=d1"), part.getLocation());

        // Both tables are dropped, and the list checked empty, before the database itself is
        // deleted.
        events.deleteTable();
        ext.deleteTable();
        assertTrue(db.listTables(null).isEmpty());
        db.deleteDatabase();
        assertFalse(client.listDatabases().contains("lifedb"));
    }

    @Test
    void uploadJobWritesJsonToObsAndLoadsIt() throws Exception {
        Files.createDirectories(obsRoot.resolve("upload"));
        client.execute("CREATE TABLE v3db.uploaded (id BIGINT, tags ARRAY<STRING>, dt STRING) USING parquet "
            + "PARTITIONED BY (dt)");
        // The schema is read back from the table, so each Row has three columns: id and tags are
        // set here, and dt is left to the TableInfo partition map.
        List<Column> schema = client.listTables(null, "v3db", "uploaded").get(0).getColumns();
        UploadJob upload = new UploadJob(info, "obs://upload/batch1",
            new TableInfo("v3db", "uploaded", Collections.singletonMap("dt", "d1"), false));
        Writer writer = upload.createWriter();
        for (long i = 1; i <= 3; i++) {
            Row row = new Row(schema);
            row.setBigint(0, i);
            // The array column is set through getRecord() as a Java List.
            row.getRecord().set(1, Arrays.asList("t" + i));
            writer.write(row);
        }
        writer.close();
        upload.submit();

        ResultSet rs = client.executeQuery("SELECT id, tags, dt FROM v3db.uploaded ORDER BY id");
        for (long i = 1; i <= 3; i++) {
            Row row = rs.read();
            // Each record must equal [id, tags list, "d1"], which shows dt filled from the
            // partition map given to TableInfo.
            assertEquals(Arrays.asList(i, Collections.singletonList("t" + i), "d1"), row.getRecord());
        }
        assertFalse(rs.hasNext());
        rs.close();
    }

    @Test
    void restFormSqlJobOnQueueGivesRows() throws Exception {
        // Builds a second client with the AKSK constructor and the settings from DliStandIn.info,
        // and takes the queue named "default" from it.
        Queue queue = new DLIClient(AuthenticationMode.AKSK, DliStandIn.info(server, AK, SK, PID)).getQueue("default");
        SQLJob job = new SQLJob(queue, "v3db", "SELECT id, item, tags FROM sales");
        job.submit();
        List<com.huawei.dli.sdk.common.Row> rows = job.getJobResult();
        assertEquals(1, rows.size());
        assertEquals(1L, Long.parseLong(rows.get(0).getCols().get(0).toString()));
        // The CSV form quotes the string item, writes the array as JSON and ends with a newline.
        assertEquals("1,\"pen\",[\"a\",\"b\"]\n", rows.get(0).getCsvString());
    }

    @Test
    void propertiesTextNeedsMatchingBrackets() {
        // toMap accepts text wrapped in a matching pair of {} or [] brackets; a missing bracket at
        // either end throws IllegalArgumentException.
        assertEquals("1", SqlUtils.toMap("{a=1, b=2}").get("a"));
        assertEquals("2", SqlUtils.toMap("[a=1, b=2]").get("b"));
        assertThrows(IllegalArgumentException.class, () -> SqlUtils.toMap("[a=1, b=2"));
        assertThrows(IllegalArgumentException.class, () -> SqlUtils.toMap("a=1, b=2}"));
    }

    /** A reader of one row that waits before it, or that fails at once. */
    private static ResultSet oneRowReader(long waitMillis, boolean fails) {
        // done turns true after the first successful read, so hasNext is false afterwards. When
        // fails is set, read throws on every call and hasNext stays true.
        return new ResultSet() {
            private boolean done;

            @Override
            public void init() {
            }

            @Override
            public Row read() throws DLIException {
                if (fails) {
                    throw new DLIException("broken object");
                }
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    throw new DLIException(e);
                }
                done = true;
                return new Row(Collections.singletonList(new Column("id", new PrimitiveType(TypeName.INT))));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return !done;
            }
        };
    }

    @Test
    void cachedResultSetWaitsForASlowReaderAndRaisesAFailedOne() throws Exception {
        // With one reader that sleeps 3500 ms, read must block until the worker delivers the row
        // rather than return null early.
        CachedResultSet slow = new CachedResultSet(Collections.singletonList(oneRowReader(3500, false)), 1);
        slow.init();
        assertTrue(slow.read() != null);
        slow.close();

        CachedResultSet failing = new CachedResultSet(Collections.singletonList(oneRowReader(0, true)), 1);
        failing.init();
        DLIException e = assertThrows(DLIException.class, failing::read);
        // CachedResultSet wraps the reader's failure in a new DLIException, so the original text
        // is found on the cause.
        assertEquals("broken object", e.getCause().getMessage());
        failing.close();
    }

    @Test
    void jsonReaderGoesPastEmptyObjectsAndEndsAnEmptyListWithNullAndABucketPathHasAnEmptyPrefix() throws Exception {
        // Bucket jsonrd holds keys r/a.json, r/b.json and r/c.json; b.json is empty, and the
        // reader must pass over it from id 1 straight to id 2.
        Path folder = Files.createDirectories(obsRoot.resolve("jsonrd/r"));
        Files.write(folder.resolve("a.json"), "{\"id\": 1}\n".getBytes());
        Files.write(folder.resolve("b.json"), new byte[0]);
        Files.write(folder.resolve("c.json"), "{\"id\": 2}\n".getBytes());
        List<ObsObject> objects = Arrays.asList("a", "b", "c").stream().map(name -> {
            ObsObject object = new ObsObject();
            object.setBucketName("jsonrd");
            object.setObjectKey("r/" + name + ".json");
            return object;
        }).collect(Collectors.toList());
        List<Column> schema = Collections.singletonList(new Column("id", new PrimitiveType(TypeName.INT)));
        ObsProxy obsProxy = new ObsProxy(new ObsClient(AK, SK, "obs.local"));
        // A path naming only a bucket has the empty string as its object prefix.
        assertEquals("", obsProxy.getObjectPrefix("obs://jsonrd"));
        JsonObsReader reader = new JsonObsReader(obsProxy, objects, schema);
        reader.init();
        assertEquals(1, reader.read().getInt(0));
        assertEquals(2, reader.read().getInt(0));
        assertFalse(reader.hasNext());
        reader.close();

        JsonObsReader empty = new JsonObsReader(obsProxy, Collections.emptyList(), schema);
        empty.init();
        // With no objects at all, the first read returns null at once.
        assertNull(empty.read());
        empty.close();
    }

    @Test
    void zonedTimeTextKeepsItsZone() throws Exception {
        // The +08:00 offset is applied, so the instant is 07:17:30.123 UTC on 2021-01-01, which is
        // 1609459200000 + 26250123 ms, with the last three fraction digits dropped.
        assertEquals(1609485450123L, DateFormatUtils.getTimestamp("2021-01-01T15:17:30.123456+08:00", null, null).getTime());
        // 19:00 JST is 10:00 UTC, so the result is 1704067200000 for midnight UTC plus 36000000
        // ms.
        assertEquals(1704103200000L, SqlUtils.parseTimeStrToMills("Mon Jan 01 19:00:00 JST 2024"));
    }
}
