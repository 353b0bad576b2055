/*
 * Stand-in for the DLI cloud service (server side): the management paths of the REST SDK. Queues and queue actions,
 * clusters (the queues seen as clusters, as the service shows them), package resources and groups, Spark batch jobs,
 * Flink SQL/jar jobs and job templates, OBS bucket authorisation and tsdb instances, kept in memory per project.
 * A batch job moves one step (starting, running, then success, or dead when its file can't be found) each time its
 * state is read.
 */
package com.dlistub.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class ManagementRoutes implements Routes {
    private static final Pattern PATH = Pattern.compile("^/(v1\\.0|v2\\.0)/([^/]+)/(.+?)/?$");

    private static final Pattern APIG_SINK =
        Pattern.compile("(?is)create\\s+sink\\s+stream\\s+(\\w+)[^;]*?\\btype\\s*=\\s*[\"']apig[\"']");

    private static final List<String> RESOURCE_KINDS = Arrays.asList("jar", "pyFile", "file", "modelFile");

    private static final List<String> ROUTES = Arrays.asList("v1.0 queues", "v1.0 clusters", "v2.0 resources",
        "v2.0 batches", "v1.0 dli", "v1.0 streaming", "v1.0 tsdbs");

    private final Map<String, Project> projects = new HashMap<>();

    private final AtomicLong ids = new AtomicLong(100000);

    /** The caller of the request being handled: the owner of what it creates. */
    private String user;

    /** The objects of one project; names are keys. */
    private static final class Project {
        final Map<String, Map<String, Object>> queues = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> resources = new LinkedHashMap<>(); // key: group + "/" + name
        final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        final Map<String, Batch> batches = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> flinkJobs = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> templates = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> tsdbs = new LinkedHashMap<>();

        Project() {
            // every project has the shared queue "default"
            queues.put("default", queue("default", 16, 1, "default queue", "dli"));
        }
    }

    private static final class Batch {
        final Map<String, Object> info = new LinkedHashMap<>();
        final JsonNode request;
        final List<String> log = new ArrayList<>();
        String state = "starting";
        boolean fileFound;

        Batch(JsonNode request) {
            this.request = request;
        }
    }

    @Override
    public synchronized Reply handle(String method, String path, Map<String, String> query, String body,
        DliStubServer server) throws Exception {
        Matcher m = PATH.matcher(path);
        String[] s = m.matches() ? m.group(3).split("/") : null;
        if (s == null || !ROUTES.contains(m.group(1) + " " + s[0])) {
            return null;
        }
        Project p = projects.computeIfAbsent(m.group(2), k -> new Project());
        JsonNode req = DliStubServer.JSON.readTree(body.isEmpty() ? "{}" : body);
        user = server.currentUser();
        switch (m.group(1) + " " + s[0]) {
            case "v1.0 queues":
                return queues(p, method, s, query, req);
            case "v1.0 clusters":
                return clusters(p, method, s, req);
            case "v2.0 resources":
                return resources(p, method, s, query, req);
            case "v2.0 batches":
                return batches(p, method, s, query, req);
            case "v1.0 dli":
                return s.length == 2 && "obs-authorize".equals(s[1]) && "POST".equals(method) ? authorize(req) : null;
            case "v1.0 streaming":
                return s.length > 1 && "job-templates".equals(s[1]) ? templates(p, method, s, query, req)
                    : flinkJobs(p, method, s, query, req);
            case "v1.0 tsdbs":
                return tsdbs(p, method, s, query, req);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- queues and clusters

    private static Map<String, Object> queue(String name, int cuCount, int chargingMode, String description,
        String owner) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("queue_id", UUID.randomUUID().toString());
        q.put("queue_name", name);
        q.put("owner", owner);
        q.put("cu_count", cuCount);
        q.put("description", description);
        q.put("create_time", System.currentTimeMillis());
        q.put("charging_mode", chargingMode);
        q.put("queue_type", "sql");
        return q;
    }

    private Reply queues(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        if (s.length == 1 && "GET".equals(method)) {
            String type = query.get("queue_type");
            return ok("queues", select(p.queues.values(),
                q -> type == null || "all".equals(type) || type.equals(q.get("queue_type"))));
        }
        if (s.length == 1 && "POST".equals(method)) {
            Reply bad = createQueue(p, text(req, "queue_name"), req.path("cu_count").asInt(16),
                req.path("charging_mode").asInt(1), text(req, "description"));
            return bad != null ? bad : ok("queue_name", text(req, "queue_name"));
        }
        Map<String, Object> q = p.queues.get(s.length > 1 ? s[1] : "");
        if (s.length == 2 && "DELETE".equals(method)) {
            return p.queues.remove(s[1]) == null ? notFound("queue", s[1]) : ok();
        }
        if (s.length == 3 && "action".equals(s[2]) && "PUT".equals(method)) {
            if (q == null) {
                return notFound("queue", s[1]);
            }
            String action = text(req, "action");
            int cu = (Integer) q.get("cu_count");
            int step = req.path("cu_count").asInt(16);
            if ("scale_out".equals(action)) {
                q.put("cu_count", cu + step);
            } else if ("scale_in".equals(action)) {
                if (cu - step < 16) {
                    return bad("Queue " + s[1] + " can't scale in below 16 CUs (has " + cu + ")");
                }
                q.put("cu_count", cu - step);
            } else if (!"restart".equals(action)) {
                return bad("Unknown queue action: " + action);
            }
            return ok("job_id", UUID.randomUUID().toString());
        }
        return null;
    }

    private Reply createQueue(Project p, String name, int cuCount, int chargingMode, String description) {
        if (name == null || name.isEmpty()) {
            return bad("The queue name is missing");
        }
        if (p.queues.containsKey(name)) {
            return bad("Queue " + name + " already exists");
        }
        p.queues.put(name, queue(name, cuCount, chargingMode, description, user));
        return null;
    }

    private Reply clusters(Project p, String method, String[] s, JsonNode req) {
        if (s.length == 1 && "GET".equals(method)) {
            List<Object> clusters = new ArrayList<>();
            for (Map<String, Object> q : p.queues.values()) {
                clusters.add(map("cluster_name", q.get("queue_name"), "owner", q.get("owner"), "cu_count",
                    q.get("cu_count"), "description", q.get("description"), "create_time", q.get("create_time"),
                    "status", "AVAILABLE"));
            }
            return ok("clusters", clusters);
        }
        if (s.length == 1 && "POST".equals(method)) {
            Reply bad = createQueue(p, text(req, "cluster_name"), req.path("cu_count").asInt(16), 1,
                text(req, "description"));
            return bad != null ? bad : ok();
        }
        if (s.length == 2 && "DELETE".equals(method)) {
            return p.queues.remove(s[1]) == null ? notFound("cluster", s[1]) : ok();
        }
        return null;
    }

    // ---------------------------------------------------------------- resources

    private Reply resources(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        if (s.length == 1 && "POST".equals(method)) {
            return upload(p, req);
        }
        if (s.length == 1 && "GET".equals(method)) {
            String kind = query.get("kind");
            return ok("resources", select(p.resources.values(), r -> !r.containsKey("group")
                    && (kind == null || kind.equals(r.get("resource_type")))),
                "modules", Collections.emptyList(), "groups", new ArrayList<>(p.groups.values()));
        }
        if (s.length == 2 && "owner".equals(s[1]) && "PUT".equals(method)) {
            return changeOwner(p, text(req, "group_name"), text(req, "resource_name"), text(req, "new_owner"));
        }
        String group = query.get("group");
        String key = (group == null ? "" : group) + "/" + (s.length > 1 ? s[1] : "");
        Map<String, Object> r = p.resources.get(key);
        if (s.length == 2 && "GET".equals(method)) {
            return r == null ? notFound("resource", s[1]) : Reply.ok(r);
        }
        if (s.length == 2 && "DELETE".equals(method)) {
            if (p.resources.remove(key) == null) {
                return notFound("resource", s[1]);
            }
            if (group != null) {
                List<?> names = (List<?>) p.groups.get(group).get("resources");
                names.remove(s[1]);
                if (names.isEmpty()) {
                    p.groups.remove(group);
                }
            }
            return ok();
        }
        return null;
    }

    /** Registers each OBS path (the object must exist) as a resource named after its file. */
    private Reply upload(Project p, JsonNode req) {
        String kind = text(req, "kind");
        String group = text(req, "group");
        if (!RESOURCE_KINDS.contains(kind)) {
            return bad("Unknown resource kind: " + kind);
        }
        List<String> names = new ArrayList<>();
        for (JsonNode path : req.path("paths")) {
            if (!DliStubServer.obsFile(path.asText()).isFile()) {
                return bad("The OBS object does not exist: " + path.asText());
            }
            names.add(path.asText().substring(path.asText().lastIndexOf('/') + 1));
        }
        if (names.isEmpty()) {
            return bad("No resource path given");
        }
        for (int i = 0; i < names.size(); i++) {
            Map<String, Object> r = map("resource_name", names.get(i), "resource_type", kind, "owner", user,
                "status", "READY", "create_time", System.currentTimeMillis());
            if (group != null) {
                r.put("group", group);
                Map<String, Object> g = p.groups.computeIfAbsent(group,
                    k -> map("group_name", group, "owner", user, "resources", new ArrayList<String>()));
                @SuppressWarnings("unchecked")
                List<String> members = (List<String>) g.get("resources");
                if (!members.contains(names.get(i))) {
                    members.add(names.get(i));
                }
            }
            p.resources.put((group == null ? "" : group) + "/" + names.get(i), r);
        }
        boolean async = req.path("is_async").asBoolean(false);
        return ok(group == null ? "resource_names" : "resources", names, "is_async", async);
    }

    /** Without a resource name, the group and all its resources change owner. */
    private Reply changeOwner(Project p, String group, String name, String newOwner) {
        if (newOwner == null || newOwner.isEmpty()) {
            return bad("The new owner is missing");
        }
        Map<String, Object> g = group == null ? null : p.groups.get(group);
        if (name != null) {
            Map<String, Object> r = p.resources.get((group == null ? "" : group) + "/" + name);
            if (r == null) {
                return notFound("resource", name);
            }
            r.put("owner", newOwner);
            return ok();
        }
        if (g == null) {
            return notFound("group", group);
        }
        g.put("owner", newOwner);
        for (Map<String, Object> r : p.resources.values()) {
            if (group.equals(r.get("group"))) {
                r.put("owner", newOwner);
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- Spark batch jobs

    private Reply batches(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        if (s.length == 1 && "POST".equals(method)) {
            return createBatch(p, req);
        }
        if (s.length == 1 && "GET".equals(method)) {
            String cluster = query.get("cluster_name");
            List<Map<String, Object>> all = select(p.batches.values().stream().map(b -> b.info)
                .collect(Collectors.toList()), b -> cluster == null || cluster.equals(b.get("cluster_name")));
            int from = Math.min(intParam(query, "from", 0), all.size());
            int size = intParam(query, "size", all.size());
            return Reply.ok(map("sessions", all.subList(from, Math.min(all.size(), from + size))));
        }
        Batch b = s.length > 1 ? p.batches.get(s[1]) : null;
        if (s.length > 1 && b == null) {
            return notFound("batch job", s[1]);
        }
        if (s.length == 2 && "DELETE".equals(method)) {
            p.batches.remove(s[1]);
            return Reply.ok(map("msg", "deleted"));
        }
        // In the DLI service a batch job's state follows the Spark job's real progress and is not
        // changed by reading it; here each read of the state is what moves the job one step, and
        // the answer carries the state from before that step, so the first read of a new job gives
        // "starting".
        if (s.length == 3 && "state".equals(s[2]) && "GET".equals(method)) {
            String state = b.state;
            advance(b);
            return Reply.ok(map("id", s[1], "state", state));
        }
        if (s.length == 3 && "log".equals(s[2]) && "GET".equals(method)) {
            boolean driver = "driver".equals(query.get("type"));
            if (driver && intParam(query, "index", 0) != 0) {
                return notFound("driver attempt", query.get("index"));
            }
            List<String> lines = driver ? driverLog(b) : b.log;
            int from = Math.min(intParam(query, "from", 0), lines.size());
            int to = Math.min(lines.size(), from + intParam(query, "size", lines.size()));
            return Reply.ok(map("log", new ArrayList<>(lines.subList(from, to))));
        }
        return null;
    }

    /** The job's file is an OBS object or the name of a registered resource; when neither, the job dies. */
    private Reply createBatch(Project p, JsonNode req) {
        String cluster = text(req, "cluster_name");
        String file = text(req, "file");
        if (cluster == null || !p.queues.containsKey(cluster)) {
            return bad("Unknown cluster: " + cluster);
        }
        if (file == null || file.isEmpty()) {
            return bad("The batch job has no file");
        }
        Batch b = new Batch(req);
        b.fileFound = file.matches("(?i)obs://.*") ? DliStubServer.obsFile(file).isFile()
            : p.resources.values().stream().anyMatch(r -> file.equals(r.get("resource_name")));
        String id = UUID.randomUUID().toString();
        b.info.putAll(map("id", id, "name", text(req, "name"), "state", b.state, "cluster_name", cluster,
            "create_time", System.currentTimeMillis()));
        b.log.add("batch " + id + " submitted to cluster " + cluster);
        p.batches.put(id, b);
        return Reply.ok(b.info);
    }

    private static void advance(Batch b) {
        if ("starting".equals(b.state)) {
            b.state = b.fileFound ? "running" : "dead";
        } else if ("running".equals(b.state)) {
            b.state = "success";
        }
        if (!b.state.equals(b.info.get("state"))) {
            b.info.put("state", b.state);
            b.log.add("batch " + b.info.get("id") + " is " + b.state);
        }
    }

    /** The driver's container log: stderr, from the job's own settings and progress, then the launch context. */
    private static List<String> driverLog(Batch b) {
        // In the DLI service the driver log is the text the Spark driver actually wrote; here it
        // is put together on each call from the job's request and its current state, so it changes
        // as the state moves.
        List<String> lines = new ArrayList<>();
        lines.add("LogType:stderr");
        String name = text(b.request, "name");
        lines.add("Driver of batch " + b.info.get("id") + (name == null ? "" : " (" + name + ")") + " on cluster "
            + b.info.get("cluster_name"));
        lines.add("Main class: " + text(b.request, "class_name") + ", file: " + text(b.request, "file"));
        lines.add("Arguments: " + b.request.path("args"));
        if ("dead".equals(b.state)) {
            lines.add("ERROR File not found: " + text(b.request, "file"));
        } else {
            lines.add("Driver state: " + b.state);
        }
        lines.add("YARN executor launch context:");
        lines.add("  SPARK_CONF: " + (b.request.has("conf") ? b.request.get("conf") : "{}"));
        return lines;
    }

    private static Reply authorize(JsonNode req) {
        List<String> buckets = new ArrayList<>();
        for (JsonNode bucket : req.path("obs_buckets")) {
            if (!new File(DliStubServer.obsRoot(), bucket.asText()).isDirectory()) {
                return notFound("OBS bucket", bucket.asText());
            }
            buckets.add(bucket.asText());
        }
        return buckets.isEmpty() ? bad("No OBS bucket given")
            : ok("message", "DLI may now use the OBS buckets " + String.join(", ", buckets));
    }

    // ---------------------------------------------------------------- Flink jobs and templates

    private Reply flinkJobs(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        String kind = s.length > 1 ? s[1] : "";
        boolean create = s.length == 2 && "POST".equals(method);
        if (("sql-jobs".equals(kind) || "flink-jobs".equals(kind)) && (create || s.length == 3 && "PUT".equals(method))) {
            Map<String, Object> job = create ? new LinkedHashMap<>() : p.flinkJobs.get(longOf(s[2]));
            if (job == null) {
                return notFound("job", s[2]);
            }
            boolean sql = "sql-jobs".equals(kind);
            for (String field : sql ? new String[] {"name", "queue_name", "sql_body"}
                : new String[] {"name", "queue_name", "entrypoint", "main_class"}) {
                if (req.hasNonNull(field)) {
                    job.put(field, req.get(field).asText());
                }
            }
            if (!job.containsKey("name") || !job.containsKey(sql ? "sql_body" : "entrypoint")) {
                return bad("The job needs a name and " + (sql ? "an SQL body" : "an entrypoint"));
            }
            if (job.containsKey("queue_name") && !p.queues.containsKey(job.get("queue_name"))) {
                return notFound("queue", (String) job.get("queue_name"));
            }
            if (!create) {
                return ok();
            }
            long id = ids.incrementAndGet();
            job.putAll(map("job_id", id, "job_type", sql ? "flink_sql_job" : "flink_jar_job", "status", "job_init"));
            p.flinkJobs.put(id, job);
            return ok("job", map("job_id", id, "status_name", "job_init"));
        }
        if (!"jobs".equals(kind)) {
            return null;
        }
        if (s.length == 2 && "GET".equals(method)) {
            return listFlinkJobs(p, query);
        }
        if (s.length == 3 && "POST".equals(method)) {
            return batchAction(p, s[2], req);
        }
        Map<String, Object> job = s.length > 2 ? p.flinkJobs.get(longOf(s[2])) : null;
        if (s.length > 2 && job == null) {
            return notFound("job", s[2]);
        }
        if (s.length == 3 && "GET".equals(method)) {
            return ok("job_detail", job);
        }
        if (s.length == 3 && "DELETE".equals(method)) {
            p.flinkJobs.remove(longOf(s[2]));
            return ok();
        }
        if (s.length == 4 && "execute-graph".equals(s[3]) && "GET".equals(method)) {
            List<String> nodes = new ArrayList<>();
            if (job.containsKey("sql_body")) {
                for (String stmt : ((String) job.get("sql_body")).split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        nodes.add(stmt.trim().replaceAll("\\s+", " "));
                    }
                }
            } else {
                nodes.add(job.get("main_class") + " (" + job.get("entrypoint") + ")");
            }
            return ok("job_id", job.get("job_id"), "nodes", nodes);
        }
        if (s.length == 4 && "apig-sinks".equals(s[3]) && "GET".equals(method)) {
            List<String> sinks = new ArrayList<>();
            Matcher m = APIG_SINK.matcher(String.valueOf(job.get("sql_body")));
            while (m.find()) {
                sinks.add(m.group(1));
            }
            return ok("job_id", job.get("job_id"), "sinks", sinks);
        }
        return null;
    }

    private Reply listFlinkJobs(Project p, Map<String, String> query) {
        String name = query.get("name");
        List<Map<String, Object>> jobs = select(p.flinkJobs.values(), j ->
            (name == null || String.valueOf(j.get("name")).contains(name))
                && matches(query, "status", j) && matches(query, "queue_name", j) && matches(query, "job_type", j));
        if (query.getOrDefault("order", "desc").contains("desc")) {
            Collections.reverse(jobs);
        }
        boolean detail = Boolean.parseBoolean(query.get("show_detail"));
        int from = Math.min(intParam(query, "offset", 0), jobs.size());
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> j : jobs.subList(from, Math.min(jobs.size(), from + intParam(query, "limit", 10)))) {
            Map<String, Object> view = new LinkedHashMap<>(j);
            if (!detail) {
                view.keySet().removeAll(Arrays.asList("sql_body", "entrypoint", "main_class"));
            }
            page.add(view);
        }
        return ok("jobs", page);
    }

    /** run, stop, delete and metrics take a list of job ids; all but metrics answer one entry per job. */
    private Reply batchAction(Project p, String action, JsonNode req) {
        List<Object> results = new ArrayList<>();
        for (JsonNode idNode : req.path("job_ids")) {
            long id = idNode.asLong();
            Map<String, Object> job = p.flinkJobs.get(id);
            String status = job == null ? null : (String) job.get("status");
            if ("metrics".equals(action)) {
                if (job == null) {
                    return notFound("job", String.valueOf(id));
                }
                Long started = (Long) job.get("start_time");
                results.add(map("job_id", id, "status", status, "running_time",
                    "job_running".equals(status) ? System.currentTimeMillis() - started : 0L));
                continue;
            }
            String message;
            if (job == null) {
                message = "Job " + id + " does not exist";
            } else if ("run".equals(action)) {
                message = "job_running".equals(status) ? "Job " + id + " is already running" : null;
                if (message == null) {
                    job.put("status", "job_running");
                    job.put("start_time", System.currentTimeMillis());
                }
            } else if ("stop".equals(action)) {
                message = "job_running".equals(status) ? null : "Job " + id + " is not running";
                if (message == null) {
                    job.put("status", "job_canceled");
                    job.put("savepoint", req.path("trigger_savepoint").asBoolean(false));
                }
            } else if ("delete".equals(action)) {
                p.flinkJobs.remove(id);
                message = null;
            } else {
                return null;
            }
            results.add(message == null ? map("is_success", true, "message", action + " job " + id)
                : map("is_success", false, "message", message));
        }
        return "metrics".equals(action) ? ok("metrics", results) : Reply.ok(results);
    }

    private Reply templates(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        if (s.length == 2 && "GET".equals(method)) {
            List<Map<String, Object>> all = new ArrayList<>(p.templates.values());
            if (query.getOrDefault("order", "desc").contains("desc")) {
                Collections.reverse(all);
            }
            int from = Math.min(intParam(query, "offset", 0), all.size());
            return ok("count", all.size(), "templates",
                all.subList(from, Math.min(all.size(), from + intParam(query, "limit", 10))));
        }
        if (s.length == 2 && "POST".equals(method)) {
            String name = text(req, "name");
            if (name == null || p.templates.values().stream().anyMatch(t -> name.equals(t.get("name")))) {
                return bad(name == null ? "The template needs a name" : "Template " + name + " already exists");
            }
            long id = ids.incrementAndGet();
            Map<String, Object> t = map("template_id", id, "name", name, "sql_body", text(req, "sql_body"),
                "description", text(req, "description"));
            p.templates.put(id, t);
            return ok("template", t);
        }
        Map<String, Object> t = s.length == 3 ? p.templates.get(longOf(s[2])) : null;
        if (t == null) {
            return s.length == 3 ? notFound("template", s[2]) : null;
        }
        if ("PUT".equals(method)) {
            putFields(t, req, "name", "sql_body", "description");
            return ok();
        }
        if ("DELETE".equals(method)) {
            p.templates.remove(longOf(s[2]));
            return ok("template_id", t.get("template_id"));
        }
        return null;
    }

    // ---------------------------------------------------------------- tsdb instances

    private Reply tsdbs(Project p, String method, String[] s, Map<String, String> query, JsonNode req) {
        if (s.length == 1 && "POST".equals(method)) {
            String name = text(req, "name");
            if (name == null || name.isEmpty()) {
                return bad("The tsdb instance needs a name");
            }
            long id = ids.incrementAndGet();
            p.tsdbs.put(id, map("tsdb_id", id, "name", name, "description", text(req, "description"),
                "create_time", System.currentTimeMillis()));
            return ok("tsdb_id", id);
        }
        if (s.length == 1 && "GET".equals(method)) {
            List<Map<String, Object>> all = new ArrayList<>(p.tsdbs.values());
            int from = Math.min(intParam(query, "offset", 0), all.size());
            return ok("count", all.size(), "tsdbs",
                all.subList(from, Math.min(all.size(), from + intParam(query, "limit", all.size()))));
        }
        Map<String, Object> t = s.length == 2 ? p.tsdbs.get(longOf(s[1])) : null;
        if (t == null) {
            return s.length == 2 ? notFound("tsdb instance", s[1]) : null;
        }
        if ("GET".equals(method)) {
            return ok("tsdb", t);
        }
        if ("PUT".equals(method)) {
            putFields(t, req, "name", "description");
            return ok();
        }
        if ("DELETE".equals(method)) {
            p.tsdbs.remove(longOf(s[1]));
            return ok();
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    /** 200 with is_success true, message "" (unless given) and the given fields. */
    private static Reply ok(Object... kv) {
        Map<String, Object> m = map("is_success", true, "message", "");
        m.putAll(map(kv));
        return Reply.ok(m);
    }

    private static Reply bad(String msg) {
        return Reply.error(400, "DLI.0001", msg);
    }

    private static Reply notFound(String what, String name) {
        return Reply.error(404, "DLI.0002", "There is no " + what + " " + name);
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static void putFields(Map<String, Object> target, JsonNode req, String... fields) {
        for (String field : fields) {
            if (req.hasNonNull(field)) {
                target.put(field, req.get(field).asText());
            }
        }
    }

    private static boolean matches(Map<String, String> query, String field, Map<String, Object> obj) {
        return query.get(field) == null || query.get(field).equals(obj.get(field));
    }

    private static int intParam(Map<String, String> query, String name, int dflt) {
        return query.get(name) == null ? dflt : Integer.parseInt(query.get(name));
    }

    private static Long longOf(String id) {
        return id.matches("\\d{1,18}") ? Long.valueOf(id) : -1L;
    }

    private static <T> List<T> select(java.util.Collection<T> all, Predicate<T> keep) {
        return all.stream().filter(keep).collect(Collectors.toList());
    }
}
