/*
 * Stand-in for the DLI cloud service (server side): the SQL engine. Runs the Spark-style statements the
 * program sends on an embedded H2 database; a DLI database is an H2 schema. SHOW/DESCRIBE/CREATE/DROP/INSERT/
 * LOAD DATA/SET/USE are translated here and answered in Spark's result layouts; other statements go to H2
 * with backticks turned into quotes. The metadata (types as declared, partition columns, formats, properties)
 * is kept beside the H2 tables and also answers the LakeFormation and database listing paths. A USING odps
 * table reads MaxCompute: before a query or INSERT that names it, its rows are loaded through the ODPS SDK
 * (a SQL instance) from the endpoint and project in its OPTIONS.
 */
package com.dlistub.server;

import com.dlistub.server.SparkSql.Cursor;
import com.dlistub.server.SparkSql.Tok;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.task.SQLTask;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SqlEngine {
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** Hive serde, input and output format of each storage format. */
    private static final Map<String, String[]> SERDES = new HashMap<>();

    static {
        SERDES.put("parquet", new String[] {"org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe",
            "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
            "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat"});
        SERDES.put("orc", new String[] {"org.apache.hadoop.hive.ql.io.orc.OrcSerde",
            "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat", "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat"});
        SERDES.put("avro", new String[] {"org.apache.hadoop.hive.serde2.avro.AvroSerDe",
            "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat",
            "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat"});
        SERDES.put("textfile", new String[] {"org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
            "org.apache.hadoop.mapred.TextInputFormat",
            "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat"});
        SERDES.put("rcfile", new String[] {"org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe",
            "org.apache.hadoop.hive.ql.io.RCFileInputFormat", "org.apache.hadoop.hive.ql.io.RCFileOutputFormat"});
        SERDES.put("sequencefile", new String[] {"org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
            "org.apache.hadoop.mapred.SequenceFileInputFormat",
            "org.apache.hadoop.mapred.SequenceFileOutputFormat"});
    }

    /** The functions the engine runs under their Spark names (SHOW FUNCTIONS). */
    private static final List<String> FUNCTIONS = java.util.Arrays.asList("abs", "avg", "cast", "ceil", "coalesce",
        "concat", "count", "current_database", "current_date", "current_timestamp", "floor", "length", "lower", "max",
        "min", "nvl", "round", "substring", "sum", "trim", "upper");

    /** A database. */
    public static final class Db {
        public final String name;
        public final String comment;
        public final String location;
        public final String owner;
        public final Map<String, String> properties;
        /** User functions (CREATE FUNCTION): name to class. */
        public final Map<String, String> functions = new TreeMap<>();

        Db(String name, String comment, String location, String owner, Map<String, String> properties) {
            this.name = name;
            this.comment = comment;
            this.location = location;
            this.owner = owner;
            this.properties = properties;
        }
    }

    /** A column with its Spark type as declared. */
    public static final class Column {
        public final String name;
        public final String type;
        public final String comment;

        Column(String name, String type, String comment) {
            this.name = name;
            this.type = type;
            this.comment = comment;
        }
    }

    /** A table or view. Partition columns are the last columns. */
    public static final class Table {
        public final String db;
        public final String name;
        /** MANAGED, EXTERNAL or VIEW. */
        public final String type;
        public final List<Column> columns;
        public final List<String> partitionColumns;
        /** The USING format, or "hive" for STORED AS tables. */
        public final String provider;
        /** The storage format (USING or STORED AS). */
        public final String format;
        public final Map<String, String> options;
        public final Map<String, String> properties;
        public final String location;
        public final String comment;
        public final String viewText;
        public final String owner;
        public final long createTime = System.currentTimeMillis();
        /** Creation time of each partition seen in written rows, by partition name. */
        final Map<String, Long> partitionTimes = new HashMap<>();

        Table(String db, String name, String type, List<Column> columns, List<String> partitionColumns,
            String provider, String format, Map<String, String> options, Map<String, String> properties,
            String location, String comment, String viewText, String owner) {
            this.db = db;
            this.name = name;
            this.type = type;
            this.columns = columns;
            this.partitionColumns = partitionColumns;
            this.provider = provider;
            this.format = format;
            this.options = options;
            this.properties = properties;
            this.location = location;
            this.comment = comment;
            this.viewText = viewText;
            this.owner = owner;
        }

        public boolean isView() {
            return "VIEW".equals(type);
        }

        Column column(String col) {
            for (Column c : columns) {
                if (c.name.equalsIgnoreCase(col)) {
                    return c;
                }
            }
            return null;
        }
    }

    /** Statistics of one partition. */
    public static final class PartitionStats {
        public final long createTime;
        public final long numRows;
        public final long totalSize;

        PartitionStats(long createTime, long numRows, long totalSize) {
            this.createTime = createTime;
            this.numRows = numRows;
            this.totalSize = totalSize;
        }
    }

    /** The outcome of a statement: a result set (names, Spark types, rows) or none, and the job type. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<String> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
        public boolean hasSchema;
        /** Rows returned, or rows written by INSERT/LOAD. */
        public long count;
        public String jobType;
        public String database;
        public String table;

        static Result none(String jobType) {
            Result r = new Result();
            r.jobType = jobType;
            return r;
        }

        static Result strings(String jobType, String... names) {
            Result r = none(jobType);
            r.hasSchema = true;
            for (String n : names) {
                r.names.add(n);
                r.types.add("string");
            }
            return r;
        }

        void add(Object... row) {
            rows.add(row);
            count = rows.size();
        }
    }

    /** Per-job state: current database and conf. */
    static final class Ctx {
        String db;
        final Map<String, String> conf;
        final String owner;

        Ctx(String db, Map<String, String> conf, String owner) {
            this.db = db;
            this.conf = conf;
            this.owner = owner;
        }
    }

    private interface Exec {
        Result run() throws Exception;
    }

    private final Connection conn;
    private final Map<String, Db> dbs = new TreeMap<>();
    private final Map<String, Map<String, Table>> tables = new HashMap<>();
    private volatile Statement running;

    SqlEngine() {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:dlistub" + COUNT.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                + ";NON_KEYWORDS=KEY,VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND");
            createDatabase(new Db("default", "default database", location("default"), "", new LinkedHashMap<>()));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        try (Statement s = conn.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already closed
        }
    }

    /**
     * Runs a script (statements split at ';') and returns the outcome of the last statement.
     *
     * @param currentDb the database unqualified names refer to (null: default)
     * @param conf the job conf (k=v entries); SET adds to it
     * @param hetu true for the HetuEngine dialect ("…" quotes names)
     */
    public synchronized Result run(String sql, String currentDb, Map<String, String> conf, boolean hetu,
        String owner) throws Exception {
        Ctx ctx = new Ctx(currentDb == null || currentDb.isEmpty() ? "default" : currentDb.toLowerCase(Locale.ROOT),
            conf, owner);
        List<List<Tok>> stmts = SparkSql.statements(SparkSql.lex(sql, hetu));
        if (stmts.isEmpty()) {
            throw new SQLException("Empty SQL statement");
        }
        Result last = null;
        for (List<Tok> stmt : stmts) {
            Exec exec = parse(new Cursor(stmt), ctx);
            useSchema(ctx.db);
            if (!"DDL".equals(jobTypeOf(stmt))) {
                loadOdpsTables(new Cursor(stmt).toks, ctx.db);
            }
            last = exec.run();
        }
        return last;
    }

    /** Parses a script without running it (queries are prepared by H2); returns the job type of the last. */
    public synchronized String check(String sql, String currentDb, boolean hetu) throws Exception {
        Ctx ctx = new Ctx(currentDb == null || currentDb.isEmpty() ? "default" : currentDb.toLowerCase(Locale.ROOT),
            new HashMap<>(), "");
        checking = true;
        try {
            List<List<Tok>> stmts = SparkSql.statements(SparkSql.lex(sql, hetu));
            if (stmts.isEmpty()) {
                throw new SQLException("Empty SQL statement");
            }
            String type = null;
            useSchema(ctx.db);
            for (List<Tok> stmt : stmts) {
                type = jobTypeOf(stmt);
                parse(new Cursor(stmt), ctx);
            }
            return type;
        } finally {
            checking = false;
        }
    }

    private boolean checking;

    /** Replaces the rows of each USING odps table the statement names by the rows MaxCompute has now. */
    private void loadOdpsTables(List<Tok> toks, String currentDb) throws Exception {
        Set<Table> named = new LinkedHashSet<>();
        for (int i = 0; i < toks.size(); i++) {
            boolean qualified = i + 2 < toks.size() && toks.get(i + 1).sym(".");
            Table t = toks.get(i).type != SparkSql.T.WORD && toks.get(i).type != SparkSql.T.QIDENT ? null
                : qualified ? table(toks.get(i).value, toks.get(i + 2).value) : table(currentDb, toks.get(i).value);
            if (t != null && "odps".equalsIgnoreCase(t.provider)) {
                named.add(t);
            }
            i += qualified ? 2 : 0;
        }
        for (Table t : named) {
            Odps odps = new Odps(new AliyunAccount(t.options.get("accessid"), t.options.get("accesskey")));
            odps.setEndpoint(t.options.get("endpoint"));
            odps.setDefaultProject(t.options.get("project"));
            Instance instance = SQLTask.run(odps, "select * from " + t.options.get("project") + "."
                + t.options.get("table") + ";");
            instance.waitForSuccess();
            List<Record> records = SQLTask.getResult(instance);
            execute("DELETE FROM " + h2Name(t));
            String marks = t.columns.stream().map(col -> "?").collect(Collectors.joining(", "));
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + h2Name(t) + " VALUES (" + marks + ")")) {
                for (Record record : records) {
                    for (int i = 0; i < t.columns.size(); i++) {
                        Object v = record.get(t.columns.get(i).name);
                        ps.setObject(i + 1, "\\N".equals(v) ? null : v); // \N: null in MaxCompute's CSV results
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
    }

    /** Unqualified names refer to the current database; to H2's empty schema when it does not exist. */
    private void useSchema(String db) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("SET SCHEMA " + SparkSql.quote(dbs.containsKey(db) ? db : "public"));
        }
    }

    /** The message of a failure, without H2's statement echo and error code. */
    static String message(Throwable e) {
        String m = String.valueOf(e.getMessage());
        int cut = m.indexOf("; SQL statement:");
        return (cut < 0 ? m : m.substring(0, cut)).replaceAll(" \\[\\d+-\\d+]$", "");
    }

    /** Cancels the statement running now, if any. */
    public void cancel() {
        Statement s = running;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException e) {
                // finished meanwhile
            }
        }
    }

    public synchronized List<Db> databases() {
        return new ArrayList<>(dbs.values());
    }

    public synchronized Db database(String name) {
        return dbs.get(name.toLowerCase(Locale.ROOT));
    }

    /** Tables and views of a database by name; empty when it does not exist. */
    public synchronized List<Table> tables(String db) {
        Map<String, Table> m = tables.get(db.toLowerCase(Locale.ROOT));
        return m == null ? new ArrayList<>() : new ArrayList<>(new TreeMap<>(m).values());
    }

    public synchronized Table table(String db, String name) {
        Map<String, Table> m = tables.get(db.toLowerCase(Locale.ROOT));
        return m == null ? null : m.get(name.toLowerCase(Locale.ROOT));
    }

    /** Partition names (k=v/k2=v2) from the distinct values of the partition columns, sorted. */
    public synchronized List<String> partitions(Table t) throws SQLException {
        // Partitions are derived here only from the rows that hold their values. A partition with
        // no rows, including one emptied by an overwrite, is not listed. The Spark catalog, by
        // contrast, keeps partition metadata apart from the data.
        List<String> names = new ArrayList<>();
        if (t.partitionColumns.isEmpty()) {
            return names;
        }
        String cols = t.partitionColumns.stream().map(SparkSql::quote).collect(Collectors.joining(", "));
        try (Statement s = conn.createStatement();
            ResultSet rs = s.executeQuery("SELECT DISTINCT " + cols + " FROM " + h2Name(t))) {
            while (rs.next()) {
                Object[] vals = new Object[t.partitionColumns.size()];
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = rs.getObject(i + 1);
                }
                names.add(partitionName(t.partitionColumns, vals));
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Row count and size (bytes of the rows as text) of one partition (k=v/k2=v2). */
    public synchronized PartitionStats partitionStats(Table t, String partition) throws SQLException {
        long rows = 0;
        long size = 0;
        try (PreparedStatement ps = preparePartition("SELECT * FROM " + h2Name(t), partition);
            ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                rows++;
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    size += v == null ? 1 : String.valueOf(v).getBytes(StandardCharsets.UTF_8).length + 1;
                }
            }
        }
        Long created = t.partitionTimes.get(partition);
        return new PartitionStats(created == null ? t.createTime : created, rows, size);
    }

    // ---------------------------------------------------------------------------------------------------------
    // statements

    /** The job type of a script (that of its last statement): QUERY, INSERT, IMPORT or DDL. */
    static String jobType(String sql, boolean hetu) {
        try {
            List<List<Tok>> stmts = SparkSql.statements(SparkSql.lex(sql, hetu));
            return stmts.isEmpty() ? "DDL" : jobTypeOf(stmts.get(stmts.size() - 1));
        } catch (SQLException e) {
            return "DDL";
        }
    }

    /** Creates a database (the database path of the REST API). */
    public synchronized void addDatabase(String name, String comment, String owner, Map<String, String> props)
        throws SQLException {
        String db = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (!db.matches("[a-z0-9_]+")) {
            throw new SQLException("Invalid database name '" + name + "'");
        }
        if (dbs.containsKey(db)) {
            throw new SQLException("Database '" + db + "' already exists");
        }
        createDatabase(new Db(db, comment, location(db), owner, props));
    }

    private static String jobTypeOf(List<Tok> stmt) {
        Cursor c = new Cursor(stmt);
        if (c.peekWord("INSERT")) {
            return "INSERT";
        }
        if (c.peekWord("LOAD")) {
            return "IMPORT";
        }
        return c.peekWord("SELECT") || c.peekWord("WITH") || c.peekWord("VALUES") || c.peekWord("FROM")
            || (c.peek() != null && c.peek().sym("(")) ? "QUERY" : "DDL";
    }

    private Exec parse(Cursor c, Ctx ctx) throws Exception {
        if (c.word("SHOW")) {
            return show(c, ctx);
        }
        if (c.word("DESCRIBE") || c.word("DESC")) {
            return describe(c, ctx);
        }
        if (c.word("CREATE")) {
            return create(c, ctx);
        }
        if (c.word("DROP")) {
            return drop(c, ctx);
        }
        if (c.word("INSERT")) {
            return insert(c, ctx);
        }
        if (c.word("LOAD", "DATA")) {
            return load(c, ctx);
        }
        if (c.word("SET")) {
            return set(c, ctx);
        }
        if (c.word("USE")) {
            c.word("DATABASE");
            String db = c.name();
            c.end();
            return () -> {
                requireDb(db);
                ctx.db = db;
                return Result.none("DDL");
            };
        }
        return passThrough(c, ctx);
    }

    private Exec show(Cursor c, Ctx ctx) throws SQLException {
        if (c.word("DATABASES") || c.word("SCHEMAS")) {
            if (c.word("FROM") || c.word("IN")) {
                c.name();
            }
            String like = likeClause(c);
            return () -> {
                Result r = Result.strings("DDL", "namespace");
                for (Db d : dbs.values()) {
                    if (SparkSql.like(d.name, like)) {
                        r.add(d.name);
                    }
                }
                return r;
            };
        }
        boolean views = c.word("VIEWS");
        if (views || c.word("TABLES")) {
            String db = c.word("FROM") || c.word("IN") ? c.name() : ctx.db;
            String like = likeClause(c);
            return () -> {
                requireDb(db);
                Result r = Result.strings("DDL", "namespace", views ? "viewName" : "tableName", "isTemporary");
                for (Table t : tables(db)) {
                    if ((!views || t.isView()) && SparkSql.like(t.name, like)) {
                        r.add(db, t.name, "false");
                    }
                }
                return r;
            };
        }
        if (c.word("COLUMNS")) {
            if (!c.word("IN")) {
                c.expect("FROM");
            }
            String[] n = c.qualified(ctx.db);
            if (c.word("IN") || c.word("FROM")) {
                n[0] = c.name();
            }
            c.end();
            return () -> {
                Result r = Result.strings("DDL", "col_name");
                for (Column col : requireTable(n).columns) {
                    r.add(col.name);
                }
                return r;
            };
        }
        if (c.word("PARTITIONS")) {
            String[] n = c.qualified(ctx.db);
            Map<String, String> spec = c.word("PARTITION") ? c.partitionSpec() : new LinkedHashMap<>();
            c.end();
            return () -> {
                Table t = requireTable(n);
                if (t.partitionColumns.isEmpty()) {
                    throw new SQLException("SHOW PARTITIONS is not allowed on a table that is not partitioned: "
                        + t.db + "." + t.name);
                }
                Result r = Result.strings("DDL", "partition");
                for (String p : partitions(t)) {
                    if (matches(p, spec)) {
                        r.add(p);
                    }
                }
                return r;
            };
        }
        boolean user = c.word("USER");
        if (!user && !c.word("SYSTEM")) {
            c.word("ALL");
        }
        if (c.word("FUNCTIONS")) {
            String db = c.word("FROM") || c.word("IN") ? c.name() : ctx.db;
            String like = likeClause(c);
            return () -> {
                requireDb(db);
                Result r = Result.strings("DDL", "function");
                for (String f : database(db).functions.keySet()) {
                    if (SparkSql.like(f, like)) {
                        r.add(db + "." + f);
                    }
                }
                if (!user) {
                    // SHOW FUNCTIONS adds only these 21 fixed names, while Spark lists all of its
                    // built-in functions.
                    for (String f : FUNCTIONS) {
                        if (SparkSql.like(f, like)) {
                            r.add(f);
                        }
                    }
                }
                return r;
            };
        }
        throw c.error("unsupported SHOW statement");
    }

    private static String likeClause(Cursor c) throws SQLException {
        String like = null;
        if (c.word("LIKE") || (c.peek() != null && c.peek().type == SparkSql.T.STRING)) {
            like = c.string();
        }
        c.end();
        return like;
    }

    private static boolean matches(String partition, Map<String, String> spec) {
        for (Map.Entry<String, String> e : spec.entrySet()) {
            if (e.getValue() != null && !("/" + partition + "/").contains("/" + e.getKey() + "=" + e.getValue() + "/")) {
                return false;
            }
        }
        return true;
    }

    private Exec describe(Cursor c, Ctx ctx) throws SQLException {
        if (c.word("DATABASE") || c.word("SCHEMA") || c.word("NAMESPACE")) {
            boolean extended = c.word("EXTENDED");
            String name = c.name();
            c.end();
            return () -> {
                Db d = requireDb(name);
                Result r = Result.strings("DDL", "info_name", "info_value");
                r.add("Namespace Name", d.name);
                r.add("Comment", d.comment == null ? "" : d.comment);
                r.add("Location", d.location);
                r.add("Owner", d.owner);
                if (extended) {
                    r.add("Properties", d.properties.entrySet().stream()
                        .map(e -> "(" + e.getKey() + "," + e.getValue() + ")").collect(Collectors.joining(", ", "(", ")")));
                }
                return r;
            };
        }
        c.word("TABLE");
        boolean extended = c.word("EXTENDED") || c.word("FORMATTED");
        String[] n = c.qualified(ctx.db);
        Map<String, String> spec = c.word("PARTITION") ? c.partitionSpec() : null;
        c.end();
        return () -> {
            Table t = requireTable(n);
            Result r = Result.strings("DDL", "col_name", "data_type", "comment");
            for (Column col : t.columns) {
                r.add(col.name, col.type, col.comment);
            }
            if (!t.partitionColumns.isEmpty()) {
                r.add("# Partition Information", "", "");
                r.add("# col_name", "data_type", "comment");
                for (String p : t.partitionColumns) {
                    Column col = t.column(p);
                    r.add(col.name, col.type, col.comment);
                }
            }
            if (spec != null) {
                describePartition(t, spec, r);
            } else if (extended) {
                describeDetail(t, r);
            }
            return r;
        };
    }

    private void describeDetail(Table t, Result r) {
        r.add("", "", "");
        r.add("# Detailed Table Information", "", "");
        r.add("Database", t.db, "");
        r.add("Table", t.name, "");
        r.add("Owner", t.owner, "");
        r.add("Created Time", new Date(t.createTime).toString(), "");
        // Last Access repeats the creation time, while Spark reports UNKNOWN for a table whose
        // last access time is not recorded.
        r.add("Last Access", new Date(t.createTime).toString(), "");
        r.add("Type", t.type, "");
        if (t.isView()) {
            r.add("View Text", t.viewText, "");
        } else {
            r.add("Provider", t.provider, "");
        }
        if (t.comment != null) {
            r.add("Comment", t.comment, "");
        }
        if (!t.properties.isEmpty()) {
            r.add("Table Properties", kvText(t.properties, "[", "]"), "");
        }
        if (!t.isView()) {
            r.add("Location", t.location, "");
            addSerde(t, r);
        }
    }

    private void describePartition(Table t, Map<String, String> spec, Result r) throws SQLException {
        if (!spec.keySet().equals(new LinkedHashSet<>(t.partitionColumns)) || spec.containsValue(null)) {
            throw new SQLException("Partition spec " + spec + " must name every partition column of " + t.db + "."
                + t.name + ": " + t.partitionColumns);
        }
        String name = t.partitionColumns.stream().map(k -> k + "=" + spec.get(k)).collect(Collectors.joining("/"));
        if (!partitions(t).contains(name)) {
            throw new SQLException("Partition not found in table '" + t.name + "' database '" + t.db + "': " + name);
        }
        PartitionStats st = partitionStats(t, name);
        r.add("", "", "");
        r.add("# Detailed Partition Information", "", "");
        r.add("Database", t.db, "");
        r.add("Table", t.name, "");
        r.add("Location", t.location + "/" + name, "");
        // numFiles is only ever 1 or 0, and totalSize counts the text bytes of the rows, one extra
        // per value. These figures are not sizes of stored files.
        r.add("Partition Parameters", "{numFiles=" + (st.numRows > 0 ? 1 : 0) + ", totalSize=" + st.totalSize
            + ", numRows=" + st.numRows + "}", "");
        r.add("Created Time", new Date(st.createTime).toString(), "");
        r.add("Last Access", new Date(st.createTime).toString(), "");
    }

    private static void addSerde(Table t, Result r) {
        String[] serde = SERDES.get(t.format);
        if (serde != null) {
            r.add("Serde Library", serde[0], "");
            r.add("InputFormat", serde[1], "");
            r.add("OutputFormat", serde[2], "");
        }
    }

    private static String kvText(Map<String, String> kv, String open, String close) {
        return kv.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining(", ", open, close));
    }

    private Exec create(Cursor c, Ctx ctx) throws SQLException {
        boolean orReplace = c.word("OR", "REPLACE");
        if (c.word("DATABASE") || c.word("SCHEMA")) {
            boolean ifNotExists = c.word("IF", "NOT", "EXISTS");
            String name = c.name();
            String comment = null;
            String location = null;
            Map<String, String> props = new LinkedHashMap<>();
            while (!c.atEnd()) {
                if (c.word("COMMENT")) {
                    comment = c.string();
                } else if (c.word("LOCATION")) {
                    location = c.string();
                } else if (c.word("WITH", "DBPROPERTIES") || c.word("WITH", "PROPERTIES") || c.word("DBPROPERTIES")) {
                    props.putAll(c.keyValues());
                } else {
                    throw c.error("unexpected clause");
                }
            }
            Db d = new Db(name, comment, location == null ? location(name) : location, ctx.owner, props);
            return () -> {
                if (dbs.containsKey(name)) {
                    if (!ifNotExists) {
                        throw new SQLException("Database '" + name + "' already exists");
                    }
                } else {
                    createDatabase(d);
                }
                return Result.none("DDL");
            };
        }
        boolean external = c.word("EXTERNAL");
        if (c.word("TABLE")) {
            return createTable(c, ctx, external);
        }
        // TEMPORARY is read and ignored, so the view is stored in the named database like a
        // permanent one. In Spark, a temporary view is session-scoped and belongs to no database.
        c.word("TEMPORARY");
        if (c.word("VIEW")) {
            return createView(c, ctx, orReplace);
        }
        if (c.word("FUNCTION")) {
            // CREATE FUNCTION [db.]name AS 'class' [USING JAR 'path']: only the name is kept
            String[] n = c.qualified(ctx.db);
            c.expect("AS");
            String className = c.string();
            if (c.word("USING")) {
                do {
                    // Resource types and paths are read and dropped, so no jar is loaded and the
                    // class name is never checked.
                    c.name();
                    c.string();
                } while (c.sym(","));
            }
            c.end();
            return () -> {
                requireDb(n[0]);
                database(n[0]).functions.put(n[1].toLowerCase(Locale.ROOT), className);
                return Result.none("DDL");
            };
        }
        throw c.error("unsupported CREATE statement");
    }

    private void createDatabase(Db d) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE SCHEMA " + SparkSql.quote(d.name));
        }
        dbs.put(d.name, d);
        tables.put(d.name, new HashMap<>());
    }

    private static String location(String db) {
        return "obs://dli-warehouse/" + db + ".db";
    }

    private Exec createTable(Cursor c, Ctx ctx, boolean external) throws SQLException {
        boolean ifNotExists = c.word("IF", "NOT", "EXISTS");
        String[] n = c.qualified(ctx.db);
        List<Column> cols = new ArrayList<>();
        if (c.sym("(")) {
            do {
                cols.add(columnDef(c));
            } while (c.sym(","));
            c.expectSym(")");
        }
        String provider = null;
        String format = null;
        String comment = null;
        String location = null;
        Map<String, String> options = new LinkedHashMap<>();
        Map<String, String> props = new LinkedHashMap<>();
        List<Column> partCols = new ArrayList<>();
        while (!c.atEnd()) {
            if (c.word("USING")) {
                format = c.name();
                provider = format;
            } else if (c.word("STORED", "AS")) {
                format = c.name();
                provider = "hive";
            } else if (c.word("OPTIONS")) {
                options.putAll(c.keyValues());
            } else if (c.word("PARTITIONED", "BY")) {
                c.expectSym("(");
                do {
                    String name = c.name();
                    Tok next = c.peek();
                    partCols.add(next != null && !next.sym(",") && !next.sym(")")
                        ? columnDefRest(name, c) : new Column(name, null, null));
                } while (c.sym(","));
                c.expectSym(")");
            } else if (c.word("COMMENT")) {
                comment = c.string();
            } else if (c.word("LOCATION")) {
                location = c.string();
            } else if (c.word("TBLPROPERTIES")) {
                props.putAll(c.keyValues());
            } else {
                throw c.error("unsupported clause in CREATE TABLE");
            }
        }
        if (cols.isEmpty()) {
            throw new SQLException("CREATE TABLE " + n[0] + "." + n[1] + " needs a column list");
        }
        // partition columns go last, as Spark orders them
        List<String> partNames = new ArrayList<>();
        for (Column p : partCols) {
            Column col = p;
            if (p.type == null) {
                col = cols.stream().filter(x -> x.name.equals(p.name)).findFirst()
                    .orElseThrow(() -> new SQLException("Partition column " + p.name + " is not a column of the table"));
                cols.remove(col);
            }
            cols.add(col);
            partNames.add(col.name);
        }
        if (format == null) {
            format = "textfile";
            provider = "hive";
        }
        String path = location != null ? location : options.get("path");
        Table t = new Table(n[0], n[1], external || path != null ? "EXTERNAL" : "MANAGED", cols, partNames, provider,
            format, options, props, path != null ? path : dbLocation(n[0]) + "/" + n[1], comment, null, ctx.owner);
        return () -> {
            requireDb(n[0]);
            if (table(n[0], n[1]) != null) {
                if (ifNotExists) {
                    return Result.none("DDL");
                }
                throw new SQLException("Table or view '" + n[1] + "' already exists in database '" + n[0] + "'");
            }
            StringBuilder ddl = new StringBuilder();
            for (Column col : cols) {
                ddl.append(ddl.length() == 0 ? "" : ", ").append(SparkSql.quote(col.name)).append(' ')
                    .append(h2Type(col.type));
            }
            execute("CREATE TABLE " + h2Name(t) + " (" + ddl + ")");
            tables.get(n[0]).put(n[1], t);
            return Result.none("DDL");
        };
    }

    private String dbLocation(String db) {
        Db d = dbs.get(db);
        return d == null ? location(db) : d.location;
    }

    private static Column columnDef(Cursor c) throws SQLException {
        return columnDefRest(c.name(), c);
    }

    private static Column columnDefRest(String name, Cursor c) throws SQLException {
        String type = canonicalType(c.type());
        h2Type(type);
        c.word("NOT", "NULL");
        String comment = c.word("COMMENT") ? c.string() : null;
        return new Column(name, type, comment);
    }

    private Exec createView(Cursor c, Ctx ctx, boolean orReplace) throws SQLException {
        boolean ifNotExists = c.word("IF", "NOT", "EXISTS");
        String[] n = c.qualified(ctx.db);
        List<String> colNames = new ArrayList<>();
        Map<String, String> colComments = new HashMap<>();
        if (c.sym("(")) {
            do {
                String col = c.name();
                colNames.add(col);
                if (c.word("COMMENT")) {
                    colComments.put(col, c.string());
                }
            } while (c.sym(","));
            c.expectSym(")");
        }
        String comment = null;
        Map<String, String> props = new LinkedHashMap<>();
        while (!c.word("AS")) {
            if (c.word("COMMENT")) {
                comment = c.string();
            } else if (c.word("TBLPROPERTIES")) {
                props.putAll(c.keyValues());
            } else {
                throw c.error("expected AS");
            }
        }
        String query = c.restToH2();
        String text = c.restText();
        String viewComment = comment;
        if (checking) {
            prepare(query);
        }
        return () -> {
            requireDb(n[0]);
            Table old = table(n[0], n[1]);
            if (old != null) {
                if (ifNotExists) {
                    return Result.none("DDL");
                }
                if (!orReplace || !old.isView()) {
                    throw new SQLException("Table or view '" + n[1] + "' already exists in database '" + n[0] + "'");
                }
            }
            String cols = colNames.isEmpty() ? ""
                : colNames.stream().map(SparkSql::quote).collect(Collectors.joining(", ", " (", ")"));
            String name = SparkSql.quote(n[0]) + "." + SparkSql.quote(n[1]);
            execute("CREATE " + (old != null ? "OR REPLACE " : "") + "VIEW " + name + cols + " AS " + query);
            List<Column> columns = new ArrayList<>();
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + name
                + " WHERE 1=0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                    columns.add(new Column(col, sparkType(md, i), colComments.get(col)));
                }
            }
            tables.get(n[0]).put(n[1], new Table(n[0], n[1], "VIEW", columns, new ArrayList<>(), null, null,
                new LinkedHashMap<>(), props, null, viewComment, text, ctx.owner));
            return Result.none("DDL");
        };
    }

    private Exec drop(Cursor c, Ctx ctx) throws SQLException {
        if (c.word("DATABASE") || c.word("SCHEMA")) {
            boolean ifExists = c.word("IF", "EXISTS");
            String name = c.name();
            boolean cascade = c.word("CASCADE");
            c.word("RESTRICT");
            c.end();
            return () -> {
                if (!dbs.containsKey(name)) {
                    if (ifExists) {
                        return Result.none("DDL");
                    }
                    throw new SQLException("Database '" + name + "' not found");
                }
                if ("default".equals(name)) {
                    throw new SQLException("Can not drop default database");
                }
                if (!cascade && !tables.get(name).isEmpty()) {
                    throw new SQLException("Cannot drop a non-empty database: " + name
                        + ". Use CASCADE option to drop a non-empty database.");
                }
                execute("DROP SCHEMA " + SparkSql.quote(name) + " CASCADE");
                dbs.remove(name);
                tables.remove(name);
                return Result.none("DDL");
            };
        }
        boolean view = c.word("VIEW");
        if (!view) {
            c.expect("TABLE");
        }
        boolean ifExists = c.word("IF", "EXISTS");
        String[] n = c.qualified(ctx.db);
        c.word("PURGE");
        c.end();
        return () -> {
            Table t = table(n[0], n[1]);
            if (t == null) {
                if (ifExists) {
                    return Result.none("DDL");
                }
                throw new SQLException("Table or view not found: " + n[0] + "." + n[1]);
            }
            if (t.isView() != view) {
                throw new SQLException(view ? "Cannot drop a table with DROP VIEW. Please use DROP TABLE instead"
                    : "Cannot drop a view with DROP TABLE. Please use DROP VIEW instead");
            }
            execute("DROP " + (view ? "VIEW " : "TABLE ") + h2Name(t));
            tables.get(n[0]).remove(n[1]);
            return Result.none("DDL");
        };
    }

    private Exec insert(Cursor c, Ctx ctx) throws SQLException {
        boolean overwrite = c.word("OVERWRITE");
        if (!overwrite) {
            c.expect("INTO");
        }
        c.word("TABLE");
        String[] n = c.qualified(ctx.db);
        Map<String, String> spec = c.word("PARTITION") ? c.partitionSpec() : new LinkedHashMap<>();
        // IF NOT EXISTS is read and ignored, so the rows are written even when the partition
        // already exists. Spark skips such an INSERT OVERWRITE when the partition exists.
        c.word("IF", "NOT", "EXISTS");
        List<String> cols = null;
        if (c.peek() != null && c.peek().sym("(") && c.pos + 1 < c.toks.size()
            && !c.toks.get(c.pos + 1).is("SELECT") && !c.toks.get(c.pos + 1).is("WITH")
            && !c.toks.get(c.pos + 1).is("VALUES")) {
            c.sym("(");
            cols = new ArrayList<>();
            do {
                cols.add(c.name());
            } while (c.sym(","));
            c.expectSym(")");
        }
        String query = c.restToH2();
        if (query.isEmpty()) {
            throw c.error("expected a query");
        }
        if (checking) {
            prepare(query);
        }
        List<String> insertCols = cols;
        return () -> {
            Table t = requireWritable(n);
            List<Object[]> rows = query(query).rows;
            Result r = Result.none("INSERT");
            r.count = write(t, spec, insertCols, rows, overwrite, ctx);
            r.database = t.db;
            r.table = t.name;
            return r;
        };
    }

    private Exec load(Cursor c, Ctx ctx) throws SQLException {
        c.word("LOCAL");
        c.expect("INPATH");
        String path = c.string();
        boolean overwrite = c.word("OVERWRITE");
        c.expect("INTO", "TABLE");
        String[] n = c.qualified(ctx.db);
        Map<String, String> spec = c.word("PARTITION") ? c.partitionSpec() : new LinkedHashMap<>();
        Map<String, String> options = c.word("OPTIONS") ? c.keyValues() : new HashMap<>();
        c.end();
        String dataType = options.getOrDefault("data_type", "json");
        if (!"json".equalsIgnoreCase(dataType)) {
            throw new SQLException("LOAD DATA with data_type '" + dataType + "' is not supported, only json");
        }
        return () -> {
            Table t = requireWritable(n);
            File src = DliStubServer.obsFile(path);
            if (!src.exists()) {
                throw new SQLException("LOAD DATA input path does not exist: " + path);
            }
            List<Path> files;
            try (Stream<Path> s = Files.walk(src.toPath())) {
                files = s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".")
                    && !p.getFileName().toString().startsWith("_")
                    && !p.getFileName().toString().equals("metadata.json")).sorted().collect(Collectors.toList());
            }
            List<Column> target = t.columns.stream().filter(col -> spec.get(col.name) == null)
                .collect(Collectors.toList());
            List<Object[]> rows = new ArrayList<>();
            for (Path f : files) {
                try (BufferedReader in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (!line.trim().isEmpty()) {
                            rows.add(jsonRow(DliStubServer.JSON.readTree(line), target));
                        }
                    }
                }
            }
            Result r = Result.none("IMPORT");
            r.count = write(t, spec, target.stream().map(col -> col.name).collect(Collectors.toList()), rows,
                overwrite, ctx);
            r.database = t.db;
            r.table = t.name;
            return r;
        };
    }

    private static Object[] jsonRow(JsonNode obj, List<Column> cols) throws SQLException {
        Object[] row = new Object[cols.size()];
        for (int i = 0; i < row.length; i++) {
            Column col = cols.get(i);
            JsonNode v = obj.get(col.name);
            if (v == null || v.isNull()) {
                continue;
            }
            String type = col.type;
            if (type.startsWith("array") || type.startsWith("map") || type.startsWith("struct")) {
                row[i] = v.toString();
            } else if ("binary".equals(type)) {
                row[i] = Base64.getDecoder().decode(v.asText());
            } else if ("timestamp".equals(type) && v.isTextual()) {
                row[i] = parseTimestamp(v.asText());
            } else if (v.isNumber()) {
                row[i] = v.decimalValue();
            } else if (v.isBoolean()) {
                row[i] = v.booleanValue();
            } else {
                row[i] = v.asText();
            }
        }
        return row;
    }

    private static final DateTimeFormatter TS = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd[ ]['T']HH:mm:ss")
        .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
        .optionalStart().appendPattern("[XXX][XX][X]").optionalEnd().toFormatter(Locale.ROOT);

    /** yyyy-MM-dd HH:mm:ss[.fff][zone] as a local timestamp of this JVM. */
    private static Timestamp parseTimestamp(String text) throws SQLException {
        try {
            java.time.temporal.TemporalAccessor ta = TS.parse(text.trim());
            LocalDateTime local = LocalDateTime.from(ta);
            if (ta.isSupported(ChronoField.OFFSET_SECONDS)) {
                local = local.atOffset(java.time.ZoneOffset.ofTotalSeconds(ta.get(ChronoField.OFFSET_SECONDS)))
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return Timestamp.valueOf(local);
        } catch (RuntimeException e) {
            throw new SQLException("Cannot read timestamp '" + text + "'");
        }
    }

    /**
     * Writes rows into a table. A static partition spec supplies its columns; the rows hold the other columns
     * (insertCols, else all others in table order). OVERWRITE first deletes the rows of the partitions written
     * (dynamic mode: those present in the new rows) or of the whole table.
     */
    private long write(Table t, Map<String, String> spec, List<String> insertCols, List<Object[]> src,
        boolean overwrite, Ctx ctx) throws SQLException {
        for (String k : spec.keySet()) {
            if (!t.partitionColumns.contains(k)) {
                throw new SQLException(k + " is not a partition column of " + t.db + "." + t.name);
            }
        }
        List<String> targets = insertCols != null ? insertCols : t.columns.stream().map(col -> col.name)
            .filter(name -> spec.get(name) == null).collect(Collectors.toList());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] s : src) {
            if (s.length != targets.size()) {
                throw new SQLException("Cannot write to " + t.db + "." + t.name + ": the data to be inserted has "
                    + s.length + " column(s) but the target table needs " + targets.size());
            }
            Object[] full = new Object[t.columns.size()];
            for (int i = 0; i < full.length; i++) {
                String name = t.columns.get(i).name;
                int at = targets.indexOf(name);
                full[i] = spec.get(name) != null ? spec.get(name) : at >= 0 ? s[at] : null;
            }
            rows.add(full);
        }
        int firstPart = t.columns.size() - t.partitionColumns.size();
        Set<String> written = new LinkedHashSet<>();
        for (Object[] row : rows) {
            written.add(partitionName(t.partitionColumns, java.util.Arrays.copyOfRange(row, firstPart, row.length)));
        }
        if (overwrite) {
            boolean dynamic = "dynamic".equalsIgnoreCase(ctx.conf.get("spark.sql.sources.partitionOverwriteMode"))
                || "true".equalsIgnoreCase(ctx.conf.get("dli.sql.dynamicPartitionOverwrite.enabled"));
            if (!t.partitionColumns.isEmpty() && dynamic && spec.values().stream().anyMatch(v -> v == null)
                || !t.partitionColumns.isEmpty() && dynamic && spec.isEmpty()) {
                for (String p : written) {
                    delete(t, p);
                }
            } else {
                Map<String, String> fixed = new LinkedHashMap<>(spec);
                fixed.values().removeIf(v -> v == null);
                delete(t, fixed.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("/")));
            }
        }
        String marks = t.columns.stream().map(col -> "?").collect(Collectors.joining(", "));
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + h2Name(t) + " VALUES (" + marks + ")")) {
            running = ps;
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            running = null;
        }
        long now = System.currentTimeMillis();
        if (!t.partitionColumns.isEmpty()) {
            for (String p : written) {
                t.partitionTimes.putIfAbsent(p, now);
            }
        }
        return rows.size();
    }

    /** Deletes the rows of a partition k=v/k2=v2 (a prefix of the keys; "" deletes all rows). */
    private void delete(Table t, String partition) throws SQLException {
        try (PreparedStatement ps = preparePartition("DELETE FROM " + h2Name(t), partition)) {
            ps.executeUpdate();
        }
    }

    /** The statement {@code head} over the rows of a partition k=v/k2=v2 (a prefix of the keys; "" is all rows). */
    private PreparedStatement preparePartition(String head, String partition) throws SQLException {
        List<String> vals = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (!partition.isEmpty()) {
            for (String kv : partition.split("/")) {
                int eq = kv.indexOf('=');
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(SparkSql.quote(kv.substring(0, eq)));
                String v = kv.substring(eq + 1);
                if (NULL_PARTITION.equals(v)) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ?");
                    vals.add(v);
                }
            }
        }
        PreparedStatement ps = conn.prepareStatement(head + where);
        for (int i = 0; i < vals.size(); i++) {
            ps.setString(i + 1, vals.get(i));
        }
        return ps;
    }

    private static final String NULL_PARTITION = "__HIVE_DEFAULT_PARTITION__";

    private static String partitionName(List<String> keys, Object[] vals) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : "/").append(keys.get(i)).append('=')
                .append(vals[i] == null ? NULL_PARTITION : String.valueOf(vals[i]));
        }
        return sb.toString();
    }

    private Exec set(Cursor c, Ctx ctx) {
        String text = c.restText();
        return () -> {
            Result r = Result.strings("DDL", "key", "value");
            if (text.isEmpty()) {
                new TreeMap<>(ctx.conf).forEach((k, v) -> r.add(k, v));
            } else if (text.contains("=")) {
                String k = text.substring(0, text.indexOf('=')).trim();
                String v = text.substring(text.indexOf('=') + 1).trim();
                ctx.conf.put(k, v);
                r.add(k, v);
            } else {
                r.add(text, ctx.conf.getOrDefault(text, "<undefined>"));
            }
            return r;
        };
    }

    private Exec passThrough(Cursor c, Ctx ctx) throws SQLException {
        String type = jobTypeOf(c.all);
        String sql = c.restToH2();
        if (checking) {
            prepare(sql);
        }
        return () -> {
            if ("QUERY".equals(type)) {
                return query(sql);
            }
            execute(sql);
            return Result.none(type);
        };
    }

    // ---------------------------------------------------------------------------------------------------------
    // H2

    private void prepare(String sql) throws SQLException {
        conn.prepareStatement(sql).close();
    }

    private void execute(String sql) throws SQLException {
        try (Statement s = conn.createStatement()) {
            running = s;
            s.execute(sql);
        } finally {
            running = null;
        }
    }

    private Result query(String sql) throws SQLException {
        Result r = Result.none("QUERY");
        r.hasSchema = true;
        try (Statement s = conn.createStatement()) {
            running = s;
            try (ResultSet rs = s.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 1; i <= n; i++) {
                    r.names.add(md.getColumnLabel(i));
                    r.types.add(sparkType(md, i));
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        Object v = rs.getObject(i);
                        row[i - 1] = v instanceof java.time.OffsetDateTime
                            ? Timestamp.from(((java.time.OffsetDateTime) v).toInstant()) : v;
                    }
                    r.rows.add(row);
                }
                r.count = r.rows.size();
            }
        } finally {
            running = null;
        }
        return r;
    }

    /** The Spark type of a result column: the declared type of a table column, else from the JDBC type. */
    private String sparkType(ResultSetMetaData md, int i) throws SQLException {
        Table t = md.getSchemaName(i) == null || md.getTableName(i) == null ? null
            : table(md.getSchemaName(i), md.getTableName(i));
        Column col = t == null ? null : t.column(md.getColumnName(i));
        if (col != null) {
            return col.type;
        }
        switch (md.getColumnType(i)) {
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.SMALLINT:
                return "smallint";
            case Types.TINYINT:
                return "tinyint";
            case Types.DOUBLE:
            case Types.FLOAT:
                return "double";
            case Types.REAL:
                return "float";
            case Types.DECIMAL:
            case Types.NUMERIC:
                int p = Math.min(38, Math.max(1, md.getPrecision(i)));
                return "decimal(" + p + "," + Math.min(p, Math.max(0, md.getScale(i))) + ")";
            case Types.BOOLEAN:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.BLOB:
                return "binary";
            case Types.NULL:
                return "void";
            default:
                return "string";
        }
    }

    private static String h2Name(Table t) {
        return SparkSql.quote(t.db) + "." + SparkSql.quote(t.name);
    }

    private Db requireDb(String name) throws SQLException {
        Db d = dbs.get(name);
        if (d == null) {
            throw new SQLException("Database '" + name + "' not found");
        }
        return d;
    }

    private Table requireTable(String[] n) throws SQLException {
        requireDb(n[0]);
        Table t = table(n[0], n[1]);
        if (t == null) {
            throw new SQLException("Table or view not found: " + n[0] + "." + n[1]);
        }
        return t;
    }

    private Table requireWritable(String[] n) throws SQLException {
        Table t = requireTable(n);
        if (t.isView()) {
            throw new SQLException("Inserting into a view is not allowed: " + n[0] + "." + n[1]);
        }
        return t;
    }

    // ---------------------------------------------------------------------------------------------------------
    // types

    private static String canonicalType(String type) {
        switch (type) {
            case "integer":
                return "int";
            case "long":
                return "bigint";
            case "short":
                return "smallint";
            case "byte":
                return "tinyint";
            case "real":
                return "float";
            case "datetime":
                return "timestamp";
            case "decimal":
                return "decimal(10,0)";
            default:
                return type;
        }
    }

    private static String h2Type(String type) throws SQLException {
        String base = type.replaceAll("[(<].*", "");
        switch (base) {
            case "string":
            case "varchar":
            case "char":
            case "array":
            case "map":
            case "struct":
                return "CHARACTER VARYING";
            case "int":
                return "INTEGER";
            case "bigint":
                return "BIGINT";
            case "smallint":
                return "SMALLINT";
            case "tinyint":
                return "TINYINT";
            case "double":
                return "DOUBLE PRECISION";
            case "float":
                return "REAL";
            case "boolean":
                return "BOOLEAN";
            case "decimal":
                return type.toUpperCase(Locale.ROOT);
            case "date":
                return "DATE";
            case "timestamp":
                return "TIMESTAMP";
            case "binary":
                return "VARBINARY";
            default:
                throw new SQLException("Unsupported data type: " + type);
        }
    }

    /** Spark StructType JSON of a result schema, e.g. {"type":"struct","fields":[{"name":"a","type":"integer",…}]}. */
    public static Map<String, Object> structJson(List<String> names, List<String> types) {
        List<Object> fields = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            fields.add(field(names.get(i), jsonType(types.get(i), new int[] {0})));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "struct");
        m.put("fields", fields);
        return m;
    }

    private static Map<String, Object> field(String name, Object type) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", name);
        f.put("type", type);
        f.put("nullable", true);
        f.put("metadata", new LinkedHashMap<>());
        return f;
    }

    /** The JSON form of a Spark type text (int → "integer", array<…> → {"type":"array",…}). */
    private static Object jsonType(String t, int[] at) {
        int start = at[0];
        while (at[0] < t.length() && (Character.isLetterOrDigit(t.charAt(at[0])) || t.charAt(at[0]) == '_')) {
            at[0]++;
        }
        String base = t.substring(start, at[0]);
        Map<String, Object> m = new LinkedHashMap<>();
        if (at[0] < t.length() && t.charAt(at[0]) == '(') {
            int close = t.indexOf(')', at[0]);
            String args = t.substring(at[0], close + 1);
            at[0] = close + 1;
            return "decimal".equals(base) ? "decimal" + args : "string";
        }
        switch (base) {
            case "array":
                at[0]++;
                m.put("type", "array");
                m.put("elementType", jsonType(t, at));
                m.put("containsNull", true);
                at[0]++;
                return m;
            case "map":
                at[0]++;
                m.put("type", "map");
                m.put("keyType", jsonType(t, at));
                at[0]++;
                m.put("valueType", jsonType(t, at));
                m.put("valueContainsNull", true);
                at[0]++;
                return m;
            case "struct":
                List<Object> fields = new ArrayList<>();
                at[0]++;
                while (t.charAt(at[0]) != '>') {
                    int colon = t.indexOf(':', at[0]);
                    String name = t.substring(at[0], colon);
                    at[0] = colon + 1;
                    fields.add(field(name, jsonType(t, at)));
                    if (t.charAt(at[0]) == ',') {
                        at[0]++;
                    }
                }
                at[0]++;
                m.put("type", "struct");
                m.put("fields", fields);
                return m;
            case "int":
                return "integer";
            case "bigint":
                return "long";
            case "smallint":
                return "short";
            case "tinyint":
                return "byte";
            case "varchar":
            case "char":
                return "string";
            default:
                return base;
        }
    }
}
