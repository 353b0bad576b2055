/*
 * Stand-in for the MaxCompute (ODPS) service behind the ODPS Java SDK (com.aliyun.odps:odps-sdk-core): an HTTP
 * server on 127.0.0.1 answering the REST/XML calls the SDK makes for projects, project lists by owner, tables
 * (list with name prefix, schema, times, size, record count, view text, external/view flags), partitions and
 * partition specs, one partition, the tunnel endpoint and download-session record count, and SQL instances
 * (status, task status, CSV result). Data come from a JSON file (OdpsStore, README). Request signatures are
 * not checked. Endpoint for the SDK: http://127.0.0.1:<port>/api; the tunnel is served on the same port.
 *
 * Start: java com.dlistub.odps.OdpsStubServer <port> <data.json>   (port 0 picks a free port)
 */
package com.dlistub.odps;

import com.aliyun.odps.PartitionSpec;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Routes each request by the path segments after the first "/projects" and by its query keys to
 * handlers that build XML or JSON replies from OdpsStore; anything unmatched gets a 404 and any
 * exception a 400, both with an ODPS-style Error body. SQL instances run to completion inside the
 * POST that creates them, and their state lives only in this server's memory, unlike the service,
 * where instances run asynchronously.
 */
public class OdpsStubServer {
    private static final String TASK_NAME = "AnonymousSQLTask";

    private final HttpServer http;

    private final OdpsStore store;

    private final AtomicLong instanceSeq = new AtomicLong();

    /** instance id -> {status of the task, result or error text, start time, end time} */
    private final Map<String, String[]> instances = new ConcurrentHashMap<>();

    private OdpsStubServer(int port, OdpsStore store) throws IOException {
        this.store = store;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::handle);
        this.http.start();
    }

    public static OdpsStubServer start(int port, Path dataFile) throws Exception {
        return new OdpsStubServer(port, new OdpsStore(dataFile));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the tools' mcEndpoint setting. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    public void stop() throws Exception {
        http.stop(0);
        store.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: OdpsStubServer <port> <data.json>");
            System.exit(2);
        }
        OdpsStubServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("MaxCompute stand-in on " + server.getEndpoint());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            int at = path.indexOf("/projects");
            String[] parts = at < 0 ? new String[0] : path.substring(at + 1).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (parts.length == 1 && parts[0].equals("projects")) {
                listProjects(ex, query);
            } else if (parts.length < 2 || store.project(parts[1]) == null) {
                error(ex, 404, "NoSuchObject", "project not found: " + path);
            } else if (parts.length == 2) {
                project(ex, store.project(parts[1]));
            } else if (parts.length == 3 && parts[2].equals("tables")) {
                listTables(ex, store.project(parts[1]), query);
            } else if (parts.length == 3 && parts[2].equals("tunnel")) {
                // The tunnel endpoint named here is this same server, so the SDK's tunnel calls
                // arrive back in handle.
                reply(ex, 200, "text/plain", "127.0.0.1:" + getPort());
            } else if (parts.length == 4 && parts[2].equals("tables")) {
                OdpsStore.TableDef table = store.table(parts[1], parts[3]);
                if (table == null) {
                    error(ex, 404, "NoSuchObject", "table not found: " + parts[1] + "." + parts[3]);
                } else if (query.containsKey("downloads") || query.containsKey("downloadid")) {
                    download(ex, table, query.get("partition"));
                } else if (query.containsKey("partitions")) {
                    partitions(ex, table, query);
                } else if (query.containsKey("partition")) {
                    partition(ex, table, query.get("partition"));
                } else {
                    reply(ex, 200, "application/xml", tableXml(table, true));
                }
            } else if (parts.length == 3 && parts[2].equals("instances") && method.equals("POST")) {
                createInstance(ex, parts[1]);
            } else if (parts.length == 4 && parts[2].equals("instances") && instances.containsKey(parts[3])) {
                instance(ex, parts[3]);
            } else {
                error(ex, 404, "NoSuchObject", "not served: " + method + " " + path);
            }
        } catch (Exception e) {
            error(ex, 400, "InvalidParameter", String.valueOf(e.getMessage()));
        }
    }

    private void project(HttpExchange ex, OdpsStore.ProjectDef p) throws IOException {
        ex.getResponseHeaders().add("x-odps-owner", p.owner);
        ex.getResponseHeaders().add("x-odps-creation-time", rfc822(OdpsStore.time(p.createTime)));
        ex.getResponseHeaders().add("Last-Modified", rfc822(OdpsStore.time(p.lastModifiedTime, p.createTime)));
        reply(ex, 200, "application/xml", projectXml(p));
    }

    private static String projectXml(OdpsStore.ProjectDef p) {
        return "<Project>" + element("Name", p.name) + element("Type", "managed") + element("Comment", p.comment)
            + element("Owner", p.owner) + element("State", "AVAILABLE") + "<Properties/>"
            + element("CreationTime", rfc822(OdpsStore.time(p.createTime)))
            + element("LastModifiedTime", rfc822(OdpsStore.time(p.lastModifiedTime, p.createTime))) + "</Project>";
    }

    private void listProjects(HttpExchange ex, Map<String, String> query) throws IOException {
        List<String> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (OdpsStore.ProjectDef p : store.projects.values()) {
            if (query.get("owner") == null || query.get("owner").equals(p.owner)) {
                names.add(p.name);
                items.add(projectXml(p));
            }
        }
        reply(ex, 200, "application/xml", page("Projects", names, items, query));
    }

    private void listTables(HttpExchange ex, OdpsStore.ProjectDef p, Map<String, String> query) throws Exception {
        List<String> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (OdpsStore.TableDef table : p.tables) {
            if (query.get("name") == null || table.name.startsWith(query.get("name"))) {
                names.add(table.name);
                items.add(tableXml(table, false));
            }
        }
        reply(ex, 200, "application/xml", page("Tables", names, items, query));
    }

    /** One page of a list: items from the marker (the next item's name) on, at most maxitems of them. */
    private static String page(String root, List<String> names, List<String> items, Map<String, String> query) {
        int from = query.get("marker") == null || query.get("marker").isEmpty() ? 0 : names.indexOf(query.get("marker"));
        int max = query.get("maxitems") == null ? Integer.MAX_VALUE : Integer.parseInt(query.get("maxitems"));
        int to = (int) Math.min(items.size(), Math.max(from, 0) + (long) max);
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (int i = Math.max(from, 0); i < to; i++) {
            xml.append(items.get(i));
        }
        xml.append(element("Marker", to < items.size() ? names.get(to) : ""));
        return xml.append("</").append(root).append(">").toString();
    }

    private String tableXml(OdpsStore.TableDef table, boolean withSchema) throws Exception {
        StringBuilder xml = new StringBuilder("<Table>").append(element("Name", table.name))
            .append(element("TableId", table.project.name + "." + table.name))
            .append(element("Project", table.project.name)).append(element("Owner", table.project.owner))
            .append(element("Comment", table.comment))
            .append(element("CreationTime", rfc822(OdpsStore.time(table.createTime))))
            .append(element("LastModifiedTime", rfc822(OdpsStore.time(table.lastModifiedTime, table.createTime))))
            .append(element("Type", table.viewText != null ? "VIRTUAL_VIEW"
                : table.external ? "EXTERNAL_TABLE" : "MANAGED_TABLE"));
        if (withSchema) {
            xml.append("<Schema><![CDATA[").append(schemaJson(table)).append("]]></Schema>");
        }
        return xml.append("</Table>").toString();
    }

    /** The table's meta JSON, as the SDK reads it (times in epoch seconds). */
    private String schemaJson(OdpsStore.TableDef table) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("tableName", table.name);
        json.addProperty("owner", table.project.owner);
        json.addProperty("comment", table.comment == null ? "" : table.comment);
        json.addProperty("createTime", seconds(table.createTime));
        json.addProperty("lastModifiedTime", seconds(table.lastModifiedTime != null ? table.lastModifiedTime
            : table.createTime));
        json.addProperty("lastDDLTime", seconds(table.lastDDLTime != null ? table.lastDDLTime : table.createTime));
        json.addProperty("isVirtualView", table.viewText != null);
        json.addProperty("isExternal", table.external);
        json.addProperty("size", table.size);
        if (table.viewText != null) {
            json.addProperty("viewText", table.viewText);
        } else {
            json.addProperty("recordNum", store.recordCount(table, null));
        }
        json.add("columns", columnsJson(table.columns));
        json.add("partitionKeys", columnsJson(table.partitionKeys));
        return json.toString();
    }

    private static JsonArray columnsJson(List<OdpsStore.ColumnDef> columns) {
        JsonArray array = new JsonArray();
        for (OdpsStore.ColumnDef column : columns) {
            JsonObject c = new JsonObject();
            c.addProperty("name", column.name);
            c.addProperty("type", column.type.toLowerCase(Locale.ENGLISH));
            c.addProperty("comment", column.comment == null ? "" : column.comment);
            // Every column is reported nullable, because the data file carries no such flag.
            c.addProperty("nullable", true);
            array.add(c);
        }
        return array;
    }

    private void partitions(HttpExchange ex, OdpsStore.TableDef table, Map<String, String> query) throws IOException {
        List<String> names = new ArrayList<>();
        List<String> items = new ArrayList<>();
        boolean specsOnly = query.containsKey("name");
        for (OdpsStore.PartitionDef partition : table.partitions) {
            names.add(partition.partitionSpec.toString());
            if (specsOnly) {
                items.add("<Partition>" + element("Name", partition.partitionSpec.toString())
                    + "</Partition>");
                continue;
            }
            StringBuilder xml = new StringBuilder("<Partition>");
            for (String key : partition.partitionSpec.keys()) {
                xml.append("<Column Name=\"").append(escape(key)).append("\" Value=\"")
                    .append(escape(partition.partitionSpec.get(key))).append("\"/>");
            }
            // A partition's DDL time is reported as its creation time, since the data file holds
            // no separate DDL time for partitions.
            xml.append(element("CreationTime", String.valueOf(seconds(partition.createTime))))
                .append(element("LastDDLTime", String.valueOf(seconds(partition.createTime))))
                .append(element("LastModifiedTime", String.valueOf(seconds(partition.lastModifiedTime != null
                    ? partition.lastModifiedTime : partition.createTime))));
            items.add(xml.append("</Partition>").toString());
        }
        reply(ex, 200, "application/xml", page("Partitions", names, items, query));
    }

    private void partition(HttpExchange ex, OdpsStore.TableDef table, String spec) throws Exception {
        OdpsStore.PartitionDef partition = OdpsStore.partition(table, spec);
        if (partition == null) {
            error(ex, 404, "NoSuchObject", "partition not found: " + spec);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("createTime", seconds(partition.createTime));
        json.addProperty("lastDDLTime", seconds(partition.createTime));
        json.addProperty("lastModifiedTime", seconds(partition.lastModifiedTime != null ? partition.lastModifiedTime
            : partition.createTime));
        json.addProperty("partitionSize", partition.size);
        json.addProperty("partitionRecordNum", store.recordCount(table, partition.partitionSpec));
        reply(ex, 200, "application/xml", "<Partition><Schema><![CDATA[" + json + "]]></Schema></Partition>");
    }

    /** A tunnel download session: only its record count is of use; no data are downloaded. */
    private void download(HttpExchange ex, OdpsStore.TableDef table, String spec) throws Exception {
        PartitionSpec partSpec = null;
        if (spec != null && !spec.isEmpty()) {
            OdpsStore.PartitionDef partition = OdpsStore.partition(table, spec);
            if (partition == null) {
                error(ex, 404, "NoSuchPartition", "partition not found: " + spec);
                return;
            }
            partSpec = partition.partitionSpec;
        }
        JsonObject json = new JsonObject();
        json.addProperty("DownloadID", table.project.name + "." + table.name + "." + (spec == null ? "" : spec));
        json.addProperty("Status", "normal");
        json.addProperty("RecordCount", store.recordCount(table, partSpec));
        JsonObject schema = new JsonObject();
        schema.add("columns", columnsJson(table.columns));
        schema.add("partitionKeys", columnsJson(table.partitionKeys));
        json.add("Schema", schema);
        reply(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, "application/json", json.toString());
    }

    private void createInstance(HttpExchange ex, String project) throws Exception {
        NodeList queries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ex.getRequestBody()).getElementsByTagName("Query");
        if (queries.getLength() == 0) {
            error(ex, 400, "InvalidParameter", "only SQL tasks are served");
            return;
        }
        String id = String.format("%014d", instanceSeq.incrementAndGet());
        String start = rfc822(new Date());
        // The SQL runs to completion before the 201 reply, so the instance has already finished by
        // the first poll; any H2 error becomes a Failed task under one fixed ODPS error code.
        try {
            String result = store.runSql(queries.item(0).getTextContent());
            instances.put(id, new String[] {"Success", result, start, rfc822(new Date())});
        } catch (Exception e) {
            instances.put(id, new String[] {"Failed", "ODPS-0130071:[0,0] Semantic analysis exception - "
                + e.getMessage(), start, rfc822(new Date())});
        }
        String base = "http://127.0.0.1:" + getPort() + ex.getRequestURI().getRawPath();
        ex.getResponseHeaders().add("Location", base + "/" + id);
        reply(ex, 201, "application/xml", "");
    }

    private void instance(HttpExchange ex, String id) throws IOException {
        String[] state = instances.get(id);
        ex.getResponseHeaders().add("x-odps-start-time", state[2]);
        ex.getResponseHeaders().add("x-odps-end-time", state[3]);
        // every form (?instancestatus, ?taskstatus, ?result) carries the result: the SDK caches it from the first
        String task = "<Task Type=\"SQL\">" + element("Name", TASK_NAME) + element("Status", state[0])
            + "<Result Format=\"" + ("Success".equals(state[0]) ? "csv" : "text") + "\"><![CDATA[" + state[1]
            + "]]></Result>";
        // The instance is reported Terminated on every poll, since its SQL already ran in
        // createInstance.
        reply(ex, 200, "application/xml", "<Instance>" + element("Status", "Terminated") + "<Tasks>" + task
            + "</Task></Tasks></Instance>");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        reply(ex, status, "application/xml", "<Error>" + element("Code", code) + element("Message", message)
            + element("RequestId", "stub") + element("HostId", "127.0.0.1") + "</Error>");
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.getResponseHeaders().add("x-odps-request-id", "stub");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "";
        }
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long seconds(String time) {
        Date date = OdpsStore.time(time);
        return date == null ? 0 : date.getTime() / 1000;
    }

    private static String rfc822(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
