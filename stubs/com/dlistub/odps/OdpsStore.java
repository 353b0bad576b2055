/*
 * Stand-in for the MaxCompute (ODPS) service's storage: the projects, tables, views, partitions and rows
 * the OdpsStubServer serves. Loaded once from a JSON data file (format in README); the rows go into an
 * in-memory H2 database (one schema per project) where record counts and SQL instances are computed.
 */
package com.dlistub.odps;

import com.aliyun.odps.PartitionSpec;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses the data file once, keeps its projects and tables as plain objects for metadata lookups,
 * and copies the rows into a private in-memory H2 database, with views created only after all
 * tables exist so that they can refer to them. Record counts and SQL are then answered by H2, so
 * queries run in H2's dialect rather than MaxCompute's, and each column type is mapped to the
 * nearest H2 type.
 */
class OdpsStore {
    private static final AtomicInteger DB_SEQ = new AtomicInteger();

    /** The data file, read with Gson. Times are "yyyy-MM-dd HH:mm:ss" in the JVM time zone. */
    static class DataFile {
        List<ProjectDef> projects = new ArrayList<>();
    }

    static class ProjectDef {
        String name;
        String owner;
        String comment;
        String createTime;
        String lastModifiedTime;
        List<TableDef> tables = new ArrayList<>();
    }

    static class TableDef {
        String name;
        String comment;
        String createTime;
        /** last data change */
        String lastModifiedTime;
        /** last meta (DDL) change */
        String lastDDLTime;
        boolean external;
        /** set for a view: the view's SELECT */
        String viewText;
        List<ColumnDef> columns = new ArrayList<>();
        List<ColumnDef> partitionKeys = new ArrayList<>();
        List<PartitionDef> partitions = new ArrayList<>();
        /** rows of a table without partitions; values in column order */
        List<List<JsonElement>> rows = new ArrayList<>();
        transient long size;
        transient ProjectDef project;
    }

    static class ColumnDef {
        String name;
        String type;
        String comment;
    }

    static class PartitionDef {
        String spec;
        String createTime;
        String lastModifiedTime;
        List<List<JsonElement>> rows = new ArrayList<>();
        transient long size;
        transient PartitionSpec partitionSpec;
    }

    final Map<String, ProjectDef> projects = new LinkedHashMap<>();

    private final Connection h2;

    OdpsStore(Path dataFile) throws IOException, SQLException {
        DataFile data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, DataFile.class);
        }
        h2 = DriverManager.getConnection("jdbc:h2:mem:odpsstub" + DB_SEQ.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        List<TableDef> views = new ArrayList<>();
        for (ProjectDef project : data.projects) {
            projects.put(project.name, project);
            execute("CREATE SCHEMA " + quote(project.name));
            for (TableDef table : project.tables) {
                table.project = project;
                if (table.viewText != null) {
                    views.add(table);
                } else {
                    createTable(project, table);
                }
            }
        }
        for (TableDef view : views) {
            // a name the view's SELECT leaves unqualified is one of the view's project, as in MaxCompute
            execute("SET SCHEMA " + quote(view.project.name));
            execute("CREATE VIEW " + quote(view.project.name) + "." + quote(view.name) + " AS " + view.viewText);
        }
        execute("SET SCHEMA PUBLIC");
    }

    private void createTable(ProjectDef project, TableDef table) throws SQLException {
        List<ColumnDef> all = new ArrayList<>(table.columns);
        all.addAll(table.partitionKeys);
        List<String> cols = new ArrayList<>();
        for (ColumnDef column : all) {
            cols.add(quote(column.name) + " " + h2Type(column.type));
        }
        String name = quote(project.name) + "." + quote(table.name);
        execute("CREATE TABLE " + name + "(" + String.join(", ", cols) + ")");
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < all.size(); i++) {
            marks.append(", ?");
        }
        try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + name + " VALUES(" + marks + ")")) {
            if (table.partitionKeys.isEmpty()) {
                table.size = insertRows(insert, table.rows, new ArrayList<String>());
            }
            for (PartitionDef partition : table.partitions) {
                partition.partitionSpec = new PartitionSpec(partition.spec);
                List<String> values = new ArrayList<>();
                for (ColumnDef key : table.partitionKeys) {
                    values.add(partition.partitionSpec.get(key.name));
                }
                partition.size = insertRows(insert, partition.rows, values);
                table.size += partition.size;
            }
        }
    }

    /** Inserts rows (with the partition values appended); returns their size in bytes as text. */
    private static long insertRows(PreparedStatement insert, List<List<JsonElement>> rows, List<String> partValues)
        throws SQLException {
        long size = 0;
        for (List<JsonElement> row : rows) {
            int i = 1;
            for (JsonElement value : row) {
                String text = value == null || value.isJsonNull() ? null : value.getAsString();
                // Sizes here are the UTF-8 byte lengths of the values as text, summed per table or
                // partition, not a stored size from the service; a null value counts as zero.
                size += text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
                insert.setString(i++, text);
            }
            for (String value : partValues) {
                insert.setString(i++, value);
            }
            insert.executeUpdate();
        }
        return size;
    }

    /** ODPS type name to H2 type: complex and unknown types are kept as text. */
    private static String h2Type(String odpsType) {
        String type = odpsType.trim().toUpperCase();
        if (type.startsWith("DECIMAL") || type.startsWith("VARCHAR") || type.startsWith("CHAR")) {
            return type;
        }
        switch (type) {
            case "TINYINT":
            case "SMALLINT":
            case "INT":
            case "BIGINT":
            case "DOUBLE":
            case "BOOLEAN":
            case "DATE":
            case "TIMESTAMP":
                return type;
            case "FLOAT":
                return "REAL";
            case "DATETIME":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    static String quote(String name) {
        return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            statement.execute(sql);
        }
    }

    ProjectDef project(String name) {
        return projects.get(name);
    }

    TableDef table(String project, String name) {
        ProjectDef p = projects.get(project);
        if (p != null) {
            for (TableDef table : p.tables) {
                if (table.name.equalsIgnoreCase(name)) {
                    return table;
                }
            }
        }
        return null;
    }

    static PartitionDef partition(TableDef table, String spec) {
        PartitionSpec wanted = new PartitionSpec(spec);
        for (PartitionDef partition : table.partitions) {
            if (partition.partitionSpec.toString().equals(wanted.toString())) {
                return partition;
            }
        }
        return null;
    }

    /** Record count of a table, or of one partition when spec is not null. */
    synchronized long recordCount(TableDef table, PartitionSpec spec) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ")
            .append(quote(table.project.name)).append(".").append(quote(table.name)).append(" WHERE 1=1");
        List<String> values = new ArrayList<>();
        if (spec != null) {
            for (String key : spec.keys()) {
                sql.append(" AND ").append(quote(key)).append(" = ?");
                values.add(spec.get(key));
            }
        }
        try (PreparedStatement count = h2.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                count.setString(i + 1, values.get(i));
            }
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Runs one SQL statement; a query's result comes back as CSV with a header row, nulls as \N. */
    synchronized String runSql(String sql) throws SQLException {
        // A statement that yields no result set returns an empty string; SQL that H2 cannot parse
        // throws here, even where MaxCompute would accept it.
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        try (Statement statement = h2.createStatement()) {
            if (!statement.execute(text)) {
                return "";
            }
            try (ResultSet rs = statement.getResultSet()) {
                StringBuilder csv = new StringBuilder();
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= n; i++) {
                    csv.append(i > 1 ? "," : "").append(csvValue(rs.getMetaData().getColumnLabel(i).toLowerCase()));
                }
                csv.append('\n');
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        String value = rs.getString(i);
                        csv.append(i > 1 ? "," : "").append(value == null ? "\\N" : csvValue(value));
                    }
                    csv.append('\n');
                }
                return csv.toString();
            }
        }
    }

    private static String csvValue(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    static Date time(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time in data file: " + text, e);
        }
    }

    static Date time(String text, String fallback) {
        return time(text != null ? text : fallback);
    }

    void close() throws SQLException {
        execute("SHUTDOWN");
        h2.close();
    }
}
