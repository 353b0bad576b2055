/*
 * Stand-in for the DLI cloud service (server side): the SQL job paths (submit, status, preview, export,
 * check, cancel, progress, listing) and the database/partition paths. Jobs are kept in memory and run one
 * after another on the SQL engine; a query's rows are written as CSV files plus metadata.json into the OBS
 * stand-in's folder under obs://dli-job-result/<project_id>/<job_id>.
 */
package com.dlistub.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Routes each request by path and method to a job or catalog handler, returning null for a path or
 * method it does not serve. Every job lives in the shared map under its id and is found only
 * through its own project id. A sync submit blocks on the single runner's future, while an async
 * one replies at once. Cancel only flips the status, and run then discards the engine's result.
 * Preview and export read the result that run stores, and export queues a second job on the same
 * runner whose id names its part files.
 */
class SqlJobRoutes implements Routes {
    /** Bucket of the query results in the OBS stand-in. */
    static final String RESULT_BUCKET = "dli-job-result";

    private static final int ROWS_PER_FILE = 1000;
    private static final int PREVIEW_ROWS = 1000;

    private static final Pattern JOBS = Pattern.compile("/v1\\.0/([^/]+)/jobs(?:/([^/]+))?(?:/([^/]+))?/?");
    private static final Pattern DATABASES =
        Pattern.compile("/v1\\.0/([^/]+)/databases(?:/([^/]+)/tables/([^/]+)/partitions)?/?");

    static final class Job {
        final String id = UUID.randomUUID().toString();
        final String projectId;
        final String sql;
        final String queue;
        final String owner;
        final String currentDb;
        final String jobMode;
        final boolean hetu;
        final Map<String, String> conf;
        final List<Map<String, String>> tags;
        final long startTime = System.currentTimeMillis();
        volatile String status = "LAUNCHING";
        volatile long endTime;
        String jobType;
        String message = "";
        String database;
        String table;
        long count;
        SqlEngine.Result result;
        String resultPath;
        String queryId;

        Job(String projectId, String sql, String queue, String owner, String currentDb, String jobMode, boolean hetu,
            Map<String, String> conf, List<Map<String, String>> tags) {
            this.projectId = projectId;
            this.sql = sql;
            this.queue = queue;
            this.owner = owner;
            this.currentDb = currentDb;
            this.jobMode = jobMode;
            this.hetu = hetu;
            this.conf = conf;
            this.tags = tags;
        }

        boolean done() {
            return "FINISHED".equals(status) || "FAILED".equals(status) || "CANCELLED".equals(status);
        }
    }

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dli-stub-sql");
        t.setDaemon(true);
        return t;
    });

    void close() {
        runner.shutdownNow();
    }

    @Override
    public Reply handle(String method, String path, Map<String, String> query, String body, DliStubServer server)
        throws Exception {
        Matcher m = DATABASES.matcher(path);
        if (m.matches()) {
            return m.group(2) != null ? partitions(method, m.group(2), m.group(3), query, server)
                : databases(method, query, body, server);
        }
        m = JOBS.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String pid = m.group(1);
        String id = m.group(2);
        String action = m.group(3);
        if (id == null) {
            return "GET".equals(method) ? list(pid, query) : null;
        }
        if (action == null) {
            if ("submit-job".equals(id) && "POST".equals(method)) {
                return submit(pid, body, server);
            }
            if ("check-sql".equals(id) && "POST".equals(method)) {
                return check(body, server);
            }
            if ("DELETE".equals(method)) {
                return cancel(job(pid, id), server);
            }
            return null;
        }
        Job job = job(pid, id);
        switch (action) {
            case "status":
                return "GET".equals(method) ? (job == null ? notFound(id) : Reply.ok(info(job, true))) : null;
            case "preview":
                return "GET".equals(method) ? preview(job, id) : null;
            case "progress":
                return "GET".equals(method) ? progress(job, id) : null;
            case "export-result":
                return "POST".equals(method) ? export(job, id, body) : null;
            default:
                return null;
        }
    }

    private Job job(String pid, String id) {
        Job job = jobs.get(id);
        return job != null && job.projectId.equals(pid) ? job : null;
    }

    private static Reply notFound(String id) {
        return Reply.error(404, "DLI.0002", "The job " + id + " does not exist.");
    }

    private Reply submit(String pid, String body, DliStubServer server) throws Exception {
        JsonNode req = DliStubServer.JSON.readTree(body.isEmpty() ? "{}" : body);
        String sql = req.path("sql").asText("");
        if (sql.trim().isEmpty()) {
            return Reply.error(400, "DLI.0001", "The sql must not be empty");
        }
        Map<String, String> conf = new LinkedHashMap<>();
        for (JsonNode c : req.path("conf")) {
            String kv = c.asText();
            int eq = kv.indexOf('=');
            conf.put(eq < 0 ? kv : kv.substring(0, eq).trim(), eq < 0 ? "" : kv.substring(eq + 1).trim());
        }
        List<Map<String, String>> tags = new ArrayList<>();
        for (JsonNode t : req.path("tags")) {
            Map<String, String> tag = new LinkedHashMap<>();
            tag.put("key", t.path("key").asText());
            tag.put("value", t.path("value").asText());
            tags.add(tag);
        }
        boolean async = "true".equalsIgnoreCase(conf.get("dli.sql.sqlasync.enabled"));
        Job job = new Job(pid, sql, req.path("queue_name").asText("default"), server.currentUser(),
            req.path("currentdb").asText("default"), async ? "async" : "sync",
            "hetuEngine".equalsIgnoreCase(req.path("engine_type").asText("spark")), conf, tags);
        job.jobType = SqlEngine.jobType(sql, job.hetu);
        jobs.put(job.id, job);
        java.util.concurrent.Future<?> f = runner.submit(() -> run(job, server.getEngine()));
        if (!async) {
            f.get();
        }
        Map<String, Object> out = !async && "FAILED".equals(job.status) ? failed(job.message) : ok();
        out.put("job_id", job.id);
        out.put("job_type", job.jobType);
        out.put("job_mode", job.jobMode);
        return Reply.ok(out);
    }

    private void run(Job job, SqlEngine engine) {
        if (job.done()) {
            return;
        }
        job.status = "RUNNING";
        try {
            SqlEngine.Result r = engine.run(job.sql, job.currentDb, job.conf, job.hetu, job.owner);
            if ("CANCELLED".equals(job.status)) {
                return;
            }
            job.jobType = r.jobType;
            job.database = r.database;
            job.table = r.table;
            job.count = r.count;
            if (r.hasSchema) {
                String path = "obs://" + RESULT_BUCKET + "/" + job.projectId + "/" + job.id;
                job.queryId = UUID.randomUUID().toString();
                writeResult(r, path, job.queryId, "csv", false, Integer.MAX_VALUE);
                job.resultPath = path;
                job.result = r;
            }
            job.endTime = System.currentTimeMillis();
            job.status = "FINISHED";
        } catch (Throwable e) {
            job.endTime = System.currentTimeMillis();
            if (!"CANCELLED".equals(job.status)) {
                job.message = SqlEngine.message(e);
                job.status = "FAILED";
            }
        }
    }

    /** Writes rows as part files named with a fresh query id, plus metadata.json naming that id. */
    private static long writeResult(SqlEngine.Result r, String obsPath, String queryId, String format,
        boolean header, int limit) throws IOException {
        File dir = DliStubServer.obsFile(obsPath);
        Files.createDirectories(dir.toPath());
        int n = Math.min(limit, r.rows.size());
        for (int part = 0; part * ROWS_PER_FILE < n; part++) {
            File f = new File(dir, String.format("part-%05d-%s.%s", part, queryId, format));
            try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
                if (header && "csv".equals(format)) {
                    w.write(r.names.stream().map(SqlJobRoutes::csvCell).collect(Collectors.joining(",")) + "\n");
                }
                for (int i = part * ROWS_PER_FILE; i < Math.min(n, (part + 1) * ROWS_PER_FILE); i++) {
                    w.write(("csv".equals(format) ? csvLine(r.rows.get(i)) : jsonLine(r, r.rows.get(i))) + "\n");
                }
            }
        }
        DliStubServer.JSON.writeValue(new File(dir, "metadata.json"), Collections.singletonMap("queryId", queryId));
        return n;
    }

    private static String csvLine(Object[] row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(row[i] == null ? "" : csvCell(text(row[i])));
        }
        return sb.toString();
    }

    /** A CSV cell: quoted (with backslash escapes) when empty or holding a comma, quote, backslash or newline. */
    private static String csvCell(String s) {
        if (!s.isEmpty() && s.chars().noneMatch(c -> c == ',' || c == '"' || c == '\\' || c == '\n' || c == '\r')) {
            return s;
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String text(Object v) {
        if (v instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    private static String jsonLine(SqlEngine.Result r, Object[] row) throws IOException {
        Map<String, Object> obj = new LinkedHashMap<>();
        for (int i = 0; i < row.length; i++) {
            obj.put(r.names.get(i), jsonValue(row[i], r.types.get(i)));
        }
        return DliStubServer.JSON.writeValueAsString(obj);
    }

    /** A value as JSON: numbers and booleans as such, complex types parsed from their JSON text, else text. */
    private static Object jsonValue(Object v, String type) throws IOException {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (type.startsWith("array") || type.startsWith("map") || type.startsWith("struct")) {
            return DliStubServer.JSON.readTree(String.valueOf(v));
        }
        return text(v);
    }

    private Map<String, Object> info(Job job, boolean status) {
        Map<String, Object> m = status ? ok() : new LinkedHashMap<>();
        if ("FAILED".equals(job.status)) {
            m.put("message", job.message);
        }
        m.put("job_id", job.id);
        m.put("job_type", job.jobType);
        m.put("queue_name", job.queue);
        m.put("owner", job.owner);
        m.put("start_time", job.startTime);
        m.put("end_time", job.endTime);
        m.put("duration", (job.done() ? job.endTime : System.currentTimeMillis()) - job.startTime);
        m.put("status", job.status);
        m.put("input_size", 0);
        m.put("result_count", job.count);
        m.put("database_name", job.database != null ? job.database : job.currentDb);
        m.put("table_name", job.table);
        m.put("with_column_header", false);
        if (job.result != null) {
            try {
                m.put("detail", DliStubServer.JSON.writeValueAsString(
                    SqlEngine.structJson(job.result.names, job.result.types)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            m.put("result_path", job.resultPath);
        }
        m.put("statement", job.sql);
        m.put("tags", job.tags);
        if (!status) {
            m.put("message", job.message);
        }
        return m;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_success", true);
        m.put("message", "");
        return m;
    }

    private static Map<String, Object> failed(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_success", false);
        m.put("message", message);
        return m;
    }

    private Reply preview(Job job, String id) throws IOException {
        if (job == null) {
            return notFound(id);
        }
        if (!"FINISHED".equals(job.status)) {
            return Reply.error(400, "DLI.0001", "The job " + id + " is " + job.status + ", its result can't be read");
        }
        Map<String, Object> m = ok();
        List<Map<String, String>> schema = new ArrayList<>();
        List<List<Object>> rows = new ArrayList<>();
        SqlEngine.Result r = job.result;
        if (r != null) {
            for (int i = 0; i < r.names.size(); i++) {
                schema.add(Collections.singletonMap(r.names.get(i), r.types.get(i)));
            }
            for (Object[] row : r.rows.subList(0, Math.min(PREVIEW_ROWS, r.rows.size()))) {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < row.length; i++) {
                    out.add(jsonValue(row[i], r.types.get(i)));
                }
                rows.add(out);
            }
        }
        m.put("schema", schema);
        m.put("rows", rows);
        return Reply.ok(m);
    }

    private Reply progress(Job job, String id) {
        if (job == null) {
            return notFound(id);
        }
        boolean finished = "FINISHED".equals(job.status);
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("id", 0);
        sub.put("name", job.sql);
        sub.put("status", finished ? "SUCCEEDED" : job.done() ? "FAILED" : "RUNNING");
        sub.put("num_tasks", 1);
        sub.put("num_completed_tasks", finished ? 1 : 0);
        Map<String, Object> m = ok();
        m.put("job_id", job.id);
        m.put("status", job.status);
        m.put("sub_job_id", 0);
        m.put("progress", finished ? 1.0 : 0.0);
        m.put("sub_jobs", "LAUNCHING".equals(job.status) ? Collections.emptyList() : Collections.singletonList(sub));
        return Reply.ok(m);
    }

    private Reply cancel(Job job, DliStubServer server) {
        if (job == null) {
            return null;
        }
        if (job.done()) {
            return new Reply(400, failed("The job " + job.id + " is already " + job.status + " and can't be cancelled"));
        }
        boolean wasRunning = "RUNNING".equals(job.status);
        job.status = "CANCELLED";
        job.endTime = System.currentTimeMillis();
        if (wasRunning) {
            server.getEngine().cancel();
        }
        return Reply.ok(ok());
    }

    private Reply export(Job job, String id, String body) throws Exception {
        if (job == null) {
            return notFound(id);
        }
        if (!"FINISHED".equals(job.status) || job.result == null) {
            return Reply.error(400, "DLI.0001", "The job " + id + " has no result to export");
        }
        JsonNode req = DliStubServer.JSON.readTree(body.isEmpty() ? "{}" : body);
        String dataPath = req.path("data_path").asText("");
        String format = req.path("data_type").asText("json").toLowerCase(java.util.Locale.ROOT);
        String mode = req.path("export_mode").asText("ErrorIfExists");
        if (dataPath.isEmpty() || !("json".equals(format) || "csv".equals(format))) {
            return Reply.error(400, "DLI.0001", "export-result needs a data_path and data_type json or csv");
        }
        File dir = DliStubServer.obsFile(dataPath);
        File[] existing = dir.listFiles((d, name) -> name.endsWith("." + format) && name.startsWith("part-")
            && !name.contains(job.queryId));
        if (existing != null && existing.length > 0) {
            if ("ErrorIfExists".equalsIgnoreCase(mode)) {
                return Reply.error(400, "DLI.0001", "The export path " + dataPath + " already exists");
            }
            for (File f : existing) {
                Files.delete(f.toPath());
            }
        }
        int limit = req.path("limit_num").asInt(0) > 0 ? req.path("limit_num").asInt() : Integer.MAX_VALUE;
        boolean header = req.path("with_column_header").asBoolean(false);
        Job export = new Job(job.projectId, "EXPORT RESULT OF " + job.id + " TO " + dataPath, job.queue, job.owner,
            job.currentDb, "async", false, new HashMap<>(), new ArrayList<>());
        export.jobType = "EXPORT";
        jobs.put(export.id, export);
        runner.submit(() -> {
            export.status = "RUNNING";
            try {
                export.count = writeResult(job.result, dataPath, export.id, format, header, limit);
                export.status = "FINISHED";
            } catch (IOException e) {
                export.message = e.getMessage();
                export.status = "FAILED";
            }
            export.endTime = System.currentTimeMillis();
        });
        Map<String, Object> m = ok();
        m.put("job_id", export.id);
        return Reply.ok(m);
    }

    private Reply check(String body, DliStubServer server) throws IOException {
        JsonNode req = DliStubServer.JSON.readTree(body.isEmpty() ? "{}" : body);
        String sql = req.path("sql").asText("");
        try {
            String type = server.getEngine().check(sql, req.path("currentdb").asText(null),
                "hetuEngine".equalsIgnoreCase(req.path("engine_type").asText("spark")));
            Map<String, Object> m = ok();
            m.put("message", "the sql is ok");
            m.put("job_type", type);
            return Reply.ok(m);
        } catch (Exception e) {
            return Reply.ok(failed(SqlEngine.message(e)));
        }
    }

    /** GET /jobs: filters job-type, queue_name, owner, job-status, start/end (ms), tags (k=v,…); order; pages. */
    private Reply list(String pid, Map<String, String> q) {
        String type = q.get("job-type");
        String tags = q.get("tags");
        List<Job> found = jobs.values().stream()
            .filter(j -> j.projectId.equals(pid))
            .filter(j -> type == null || "ALL".equalsIgnoreCase(type) || type.equalsIgnoreCase(j.jobType))
            .filter(j -> q.get("queue_name") == null || q.get("queue_name").equals(j.queue))
            .filter(j -> q.get("owner") == null || q.get("owner").equals(j.owner))
            .filter(j -> q.get("job-status") == null || q.get("job-status").equalsIgnoreCase(j.status))
            .filter(j -> q.get("start") == null || j.startTime >= Long.parseLong(q.get("start")))
            .filter(j -> q.get("end") == null || j.startTime <= Long.parseLong(q.get("end")))
            .filter(j -> tags == null || hasTags(j, tags))
            .collect(Collectors.toList());
        String order = q.getOrDefault("order", "start_time_desc");
        Comparator<Job> cmp = order.startsWith("duration")
            ? Comparator.comparingLong(j -> (j.done() ? j.endTime : System.currentTimeMillis()) - j.startTime)
            : Comparator.comparingLong(j -> j.startTime);
        found.sort(order.endsWith("asc") ? cmp : cmp.reversed());
        int size = Integer.parseInt(q.getOrDefault("page-size", "10"));
        int page = Integer.parseInt(q.getOrDefault("current-page", "1"));
        List<Map<String, Object>> out = found.stream().skip((long) (page - 1) * size).limit(size)
            .map(j -> info(j, false)).collect(Collectors.toList());
        Map<String, Object> m = ok();
        m.put("jobs", out);
        return Reply.ok(m);
    }

    private static boolean hasTags(Job j, String tags) {
        for (String kv : tags.split(",")) {
            String[] p = kv.split("=", 2);
            boolean found = j.tags.stream().anyMatch(t -> t.get("key").equals(p[0].trim())
                && (p.length == 1 || t.get("value").equals(p[1].trim())));
            if (!kv.trim().isEmpty() && !found) {
                return false;
            }
        }
        return true;
    }

    /** POST/GET /v1.0/{project_id}/databases. */
    private Reply databases(String method, Map<String, String> q, String body, DliStubServer server)
        throws Exception {
        SqlEngine engine = server.getEngine();
        if ("POST".equals(method)) {
            JsonNode req = DliStubServer.JSON.readTree(body.isEmpty() ? "{}" : body);
            String name = req.path("database_name").asText("");
            Map<String, String> props = new LinkedHashMap<>();
            if (req.hasNonNull("enterprise_project_id")) {
                props.put("ENTERPRISE_PROJECT_ID", req.path("enterprise_project_id").asText());
            }
            try {
                engine.addDatabase(name, req.path("description").asText(null), server.currentUser(), props);
            } catch (Exception e) {
                return Reply.error(400, "DLI.0001", String.valueOf(e.getMessage()));
            }
            return Reply.ok(ok());
        }
        if (!"GET".equals(method)) {
            return null;
        }
        String keyword = q.get("keyword");
        List<Map<String, Object>> out = new ArrayList<>();
        for (SqlEngine.Db d : engine.databases()) {
            if (keyword != null && !d.name.contains(keyword.toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("database_name", d.name);
            m.put("description", d.comment);
            m.put("owner", d.owner);
            m.put("table_number", engine.tables(d.name).size());
            m.put("enterprise_project_id", d.properties.getOrDefault("ENTERPRISE_PROJECT_ID", "0"));
            m.put("resource_id", d.name);
            out.add(m);
        }
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        Map<String, Object> m = ok();
        m.put("databases", out.stream().skip(offset).limit(limit).collect(Collectors.toList()));
        return Reply.ok(m);
    }

    /** GET /v1.0/{project_id}/databases/{db}/tables/{t}/partitions?offset&limit. */
    private Reply partitions(String method, String db, String tbl, Map<String, String> q, DliStubServer server)
        throws Exception {
        if (!"GET".equals(method)) {
            return null;
        }
        SqlEngine engine = server.getEngine();
        SqlEngine.Table t = engine.table(db, tbl);
        if (t == null || t.isView()) {
            return Reply.error(404, "DLI.0002", "Table " + db + "." + tbl + " does not exist");
        }
        if (t.partitionColumns.isEmpty()) {
            return Reply.error(400, "DLI.0001", "Table " + db + "." + tbl + " is not partitioned");
        }
        List<String> names = engine.partitions(t);
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        List<Map<String, String>> infos = new ArrayList<>();
        for (String p : names.stream().skip(offset).limit(limit).collect(Collectors.toList())) {
            infos.add(Collections.singletonMap("partition_name", p));
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("total_count", names.size());
        list.put("partition_infos", infos);
        Map<String, Object> m = ok();
        m.put("partitions", list);
        return Reply.ok(m);
    }
}
