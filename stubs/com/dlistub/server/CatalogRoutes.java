/*
 * Stand-in for the DLI cloud service and LakeFormation (server side): the catalog paths and the LakeFormation
 * listing paths. One catalog of type lakeformation ("lakeformation", external name "hive") is configured; its
 * databases, tables, partitions and functions are those of the SQL engine.
 */
package com.dlistub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class CatalogRoutes implements Routes {
    static final String CATALOG = "lakeformation";
    static final String EXTERNAL_CATALOG = "hive";

    private static final Pattern CATALOGS = Pattern.compile("/v3/([^/]+)/catalogs(?:/([^/]+))?/?");
    private static final Pattern LF = Pattern.compile("/v1/([^/]+)/instances/([^/]+)/catalogs/([^/]+)/(.+?)/?");
    private static final Pattern LF_TABLES = Pattern.compile("databases/([^/]+)/tables");
    private static final Pattern LF_PARTS = Pattern.compile("databases/([^/]+)/tables/([^/]+)/partitions/partition-names");
    private static final Pattern LF_FUNCS = Pattern.compile("databases/([^/]+)/functions/names");

    @Override
    public Reply handle(String method, String path, Map<String, String> query, String body, DliStubServer server)
        throws Exception {
        if (!"GET".equals(method)) {
            return null;
        }
        Matcher m = CATALOGS.matcher(path);
        if (m.matches()) {
            return m.group(2) == null ? catalogs(query) : catalog(m.group(2));
        }
        m = LF.matcher(path);
        if (!m.matches()) {
            return null;
        }
        if (!EXTERNAL_CATALOG.equals(m.group(3))) {
            return Reply.error(404, "LakeFormation.0002", "Catalog " + m.group(3) + " does not exist");
        }
        SqlEngine engine = server.getEngine();
        String rest = m.group(4);
        if ("databases/names".equals(rest)) {
            return Reply.ok(engine.databases().stream().map(d -> d.name)
                .filter(n -> SparkSql.like(n, query.get("database_pattern"))).collect(Collectors.toList()));
        }
        if ("databases/tables".equals(rest)) {
            return tableMetas(engine, query);
        }
        if ((m = LF_TABLES.matcher(rest)).matches()) {
            if (engine.database(m.group(1)) == null) {
                return noDatabase(m.group(1));
            }
            List<SqlEngine.Table> tables = engine.tables(m.group(1)).stream()
                .filter(t -> SparkSql.like(t.name, query.get("table_name_pattern"))).collect(Collectors.toList());
            return page(tables, t -> t.name, this::table, "tables", query);
        }
        if ((m = LF_PARTS.matcher(rest)).matches()) {
            SqlEngine.Table t = engine.database(m.group(1)) == null ? null : engine.table(m.group(1), m.group(2));
            if (t == null) {
                return Reply.error(404, "LakeFormation.0004", "Table " + m.group(1) + "." + m.group(2) + " does not exist");
            }
            return page(engine.partitions(t), p -> p, p -> p, "partition_name_list", query);
        }
        if ((m = LF_FUNCS.matcher(rest)).matches()) {
            SqlEngine.Db db = engine.database(m.group(1));
            return db == null ? noDatabase(m.group(1)) : Reply.ok(db.functions.keySet().stream()
                .filter(f -> SparkSql.like(f, query.get("function_pattern"))).map(f -> db.name + "." + f)
                .collect(Collectors.toList()));
        }
        return null;
    }

    private static Reply noDatabase(String db) {
        return Reply.error(404, "LakeFormation.0003", "Database " + db + " does not exist");
    }

    private Reply catalogs(Map<String, String> query) {
        List<Map<String, Object>> all = new ArrayList<>();
        all.add(catalogInfo());
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_success", true);
        m.put("total_count", all.size());
        m.put("catalogs", all.stream().skip(offset).limit(limit).collect(Collectors.toList()));
        return Reply.ok(m);
    }

    private Reply catalog(String name) {
        if (!CATALOG.equals(name)) {
            return Reply.error(404, "DLI.0002", "Catalog " + name + " does not exist");
        }
        return Reply.ok(catalogInfo());
    }

    private static Map<String, Object> catalogInfo() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", "lakeformation");
        params.put("external_catalog_name", EXTERNAL_CATALOG);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", CATALOG);
        c.put("parameters", params);
        return c;
    }

    /** GET …/databases/tables: table metas over all databases matching the patterns, of the given types. */
    private Reply tableMetas(SqlEngine engine, Map<String, String> q) {
        String types = q.get("table_types");
        List<SqlEngine.Table> found = new ArrayList<>();
        for (SqlEngine.Db d : engine.databases()) {
            if (!SparkSql.like(d.name, q.get("database_name_pattern"))) {
                continue;
            }
            for (SqlEngine.Table t : engine.tables(d.name)) {
                if (SparkSql.like(t.name, q.get("table_name_pattern"))
                    && (types == null || types.isEmpty() || types.contains(lfType(t)))) {
                    found.add(t);
                }
            }
        }
        return page(found, t -> t.db + "." + t.name, t -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("database_name", t.db);
            m.put("table_name", t.name);
            return m;
        }, "table_metas", q);
    }

    private static String lfType(SqlEngine.Table t) {
        return t.isView() ? "VIRTUAL_VIEW" : t.type + "_TABLE";
    }

    private Map<String, Object> table(SqlEngine.Table t) {
        List<Map<String, Object>> cols = new ArrayList<>();
        List<Map<String, Object>> keys = new ArrayList<>();
        for (SqlEngine.Column c : t.columns) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("column_name", c.name);
            col.put("column_type", c.type);
            col.put("comment", c.comment);
            (t.partitionColumns.contains(c.name) ? keys : cols).add(col);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("table_name", t.name);
        m.put("table_type", lfType(t));
        m.put("create_time", time(t.createTime));
        m.put("last_access_time", time(t.createTime));
        m.put("storage_descriptor", Collections.singletonMap("columns", cols));
        m.put("partition_keys", keys);
        return m;
    }

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** A page of at most limit items after the marker (items sorted by key), with page_info. */
    private static <T> Reply page(List<T> items, Function<T, String> key, Function<T, Object> render, String field,
        Map<String, String> q) {
        String marker = q.get("marker");
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<T> sorted = items.stream().sorted((a, b) -> key.apply(a).compareTo(key.apply(b)))
            .filter(t -> marker == null || marker.isEmpty() || key.apply(t).compareTo(marker) > 0)
            .limit(limit).collect(Collectors.toList());
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("next_marker", sorted.isEmpty() || sorted.size() < limit ? null : key.apply(sorted.get(sorted.size() - 1)));
        pageInfo.put("current_count", sorted.size());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(field, sorted.stream().map(render).collect(Collectors.toList()));
        m.put("page_info", pageInfo);
        return Reply.ok(m);
    }
}
