/*
 * Builds SQL statement strings for database, table, partition and function operations in either
 * the Spark or the HETU_ENGINE dialect, chosen by one static setting. Each public generator hands
 * genSql two suppliers, and only the one for the current dialect runs, so generators whose
 * HETU_ENGINE supplier throws fail only under that dialect. Identifiers go through withQuote and
 * literal values through withStrQuote before concatenation, and withStrQuote also reads the
 * dialect. Alongside sit helpers that close a ResultSet after use, check arguments, map Hive serde
 * class triples back to a format name, parse bracketed key=value text and turn date text into
 * epoch milliseconds.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.common.CsvFormatInfo;
import com.huawei.dli.sdk.common.PartitionSpec;
import com.huawei.dli.sdk.common.SqlDialect;
import com.huawei.dli.sdk.common.StorageType;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.function.DliFunction;
import com.huawei.dli.sdk.meta.Table;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.read.ResultSet;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SqlUtils {
    /**
     * Matches the text that java.util.Date.toString produces, such as a weekday, month, day, time,
     * zone abbreviation and year; the English locale keeps day and month names parseable whatever
     * the default locale is.
     */
    private static final DateTimeFormatter JAVA_DEFAULT_TS_FORMAT =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    /**
     * Known storage formats keyed by lowercase name; read only by getDataType as a reverse lookup.
     * sequencefile and textfile share the same serde class and differ only in their input and
     * output formats, so a lookup must compare all three classes.
     */
    private static final Map<String, Table.HiveSerDe> HIVE_SER_DE_MAP = new HashMap<String, Table.HiveSerDe>() {{
        put("parquet", new Table.HiveSerDe(
                "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe",
                "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
                "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat"));
        put("avro", new Table.HiveSerDe(
                "org.apache.hadoop.hive.serde2.avro.AvroSerDe",
                "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat",
                "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat"));
        put("orc", new Table.HiveSerDe(
                "org.apache.hadoop.hive.ql.io.orc.OrcSerde",
                "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat",
                "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat"));
        put("rcfile", new Table.HiveSerDe(
                "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe",
                "org.apache.hadoop.hive.ql.io.RCFileInputFormat",
                "org.apache.hadoop.hive.ql.io.RCFileOutputFormat"));
        put("sequencefile", new Table.HiveSerDe(
                "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
                "org.apache.hadoop.mapred.SequenceFileInputFormat",
                "org.apache.hadoop.mapred.SequenceFileOutputFormat"));
        put("textfile", new Table.HiveSerDe(
                "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
                "org.apache.hadoop.mapred.TextInputFormat",
                "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat"));
    }};


    /**
     * Shared by every generator in this class loader and defaults to SPARK; changing it affects
     * every later call, including how string literals are escaped.
     */
    private static SqlDialect dialect = SqlDialect.SPARK;

    public static void setDialect(SqlDialect dialect) {
        SqlUtils.dialect = dialect;
    }

    /**
     * Calls only the supplier for the current dialect, so the other supplier is never evaluated;
     * any dialect value other than the two handled throws UnsupportedOperationException.
     */
    private static String genSql(Supplier<String> genSparkSql, Supplier<String> genHetuEngineSql) {
        switch (dialect) {
            case SPARK:
                return genSparkSql.get();
            case HETU_ENGINE:
                return genHetuEngineSql.get();
            default:
                throw new UnsupportedOperationException("Unsupported dialect: " + dialect);
        }
    }

    public static String genCreateDatabaseSql(String dbName, String comment, String enterpriseProjectId) {
        return genSql(
                () -> genSparkCreateDbSql(dbName, comment, enterpriseProjectId),
                () -> {
                    throw new UnsupportedOperationException("Currently generate hetuEngine create database sql is unsupported");
                });
    }

    /**
     * A null comment or project id leaves its clause out, but an empty one is still written, as
     * COMMENT '' for example. With dbName sales and comment it's, the Spark result is CREATE
     * DATABASE IF NOT EXISTS `sales` COMMENT 'it\'s'.
     */
    private static String genSparkCreateDbSql(String dbName, String comment, String enterpriseProjectId) {
        if (StringUtils.isEmpty(dbName)) {
            throw new IllegalArgumentException("Missing database name define");
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE DATABASE IF NOT EXISTS ")
                .append(withQuote(dbName, "`"));

        // Optional.map is used only for the side effect of appending; the returned value is
        // discarded.
        Optional.ofNullable(comment).map(c -> sqlBuilder.append(" COMMENT ").append(withStrQuote(c)));
        Optional.ofNullable(enterpriseProjectId)
                .map(epId -> sqlBuilder.append(" WITH DBPROPERTIES('ENTERPRISE_PROJECT_ID'=").append(withStrQuote(epId)).append(")"));
        return sqlBuilder.toString();
    }

    public static String genDeleteDatabaseSql(String dbName) {
        return genSql(
                () -> "DROP DATABASE IF EXISTS " + withQuote(dbName, "`"),
                () -> "DROP SCHEMA IF EXISTS " + withQuote(dbName, "\""));
    }

    public static String genGetDatabaseSql(String dbName) {
        return genSql(
                () -> "DESCRIBE DATABASE EXTENDED " + withQuote(dbName, "`"),
                () -> {
                    throw new UnsupportedOperationException("Currently generate hetuEngine get database sql is unsupported");
                });
    }

    /**
     * catalogName is used only by the HETU_ENGINE branch; Spark gives no catalog clause.
     */
    public static String genListDatabasesSql(String catalogName, String dbPattern) {
        return genSql(
                () -> {
                    String sql = "SHOW DATABASES";
                    if (StringUtils.isNotEmpty(dbPattern)) {
                        sql += " LIKE " + withStrQuote(dbPattern);
                    }
                    return sql;
                },
                () -> {
                    String sql = "SHOW SCHEMAS";
                    if (StringUtils.isNotEmpty(catalogName)) {
                        sql += " FROM " + withQuote(catalogName, "\"");
                    }
                    if (StringUtils.isNotEmpty(dbPattern)) {
                        sql += " LIKE " + withStrQuote(dbPattern);
                    }
                    return sql;
                });
    }


    public static String genCreateTableSql(String dbName,
                                           String tblName,
                                           String comment,
                                           List<Column> columns,
                                           StorageType storageType,
                                           String location,
                                           CsvFormatInfo csvFormatInfo) {
        return genSql(
                () -> genSparkCreateTblSql(dbName, tblName, comment, columns, storageType, location, csvFormatInfo),
                () -> {
                    throw new UnsupportedOperationException("Currently generate hetuEngine create table sql is unsupported");
                });

    }

    /**
     * Clauses are appended in a fixed order: header, column list, USING, optional OPTIONS,
     * optional PARTITIONED BY, optional COMMENT. storageType must be non-null because its name is
     * read directly.
     */
    private static String genSparkCreateTblSql(String dbName,
                                               String tblName,
                                               String comment,
                                               List<Column> columns,
                                               StorageType storageType,
                                               String location,
                                               CsvFormatInfo csvFormatInfo) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(genTblHeaderDefStr(dbName, tblName))
                .append(genColsDefStr(columns))
                .append(genUsingDefStr(storageType.getName()));

        Optional.ofNullable(genOptionDefStr(storageType, location, csvFormatInfo)).map(sqlBuilder::append);
        Optional.ofNullable(genPartColsDefStr(columns)).map(sqlBuilder::append);
        Optional.ofNullable(comment).map(c -> sqlBuilder.append(" COMMENT ").append(withStrQuote(c)));
        return sqlBuilder.toString();
    }

    private static String genTblHeaderDefStr(String dbName, String tblName) {
        if (StringUtils.isEmpty(dbName) || StringUtils.isEmpty(tblName)) {
            throw new IllegalArgumentException("Missing table name define");
        }
        return "CREATE TABLE IF NOT EXISTS " +
                withQuote(dbName, "`") + "." +
                withQuote(tblName, "`");
    }


    /**
     * Partition columns stay in this list with their types; genPartColsDefStr later names them
     * again without types. Two columns id and dt give " (`id` <type>, `dt` <type>)", with each
     * type from getType().getName().
     */
    private static String genColsDefStr(List<Column> columns) {
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("Missing columns define");
        }
        return columns.stream()
                .map(col -> {
                    String colDefStr = withQuote(col.getName(), "`") + " " + col.getType().getName();
                    if (StringUtils.isNotEmpty(col.getDescription())) {
                        colDefStr += " COMMENT " + withStrQuote(col.getDescription());
                    }
                    return colDefStr;
                }).collect(Collectors.joining(", ", " (", ")"));
    }


    private static String genUsingDefStr(String fileFormat) {
        return " USING " + fileFormat;
    }


    /**
     * For CSV and JSON, csvFormatInfo must be non-null and the header entry is always present,
     * because String.valueOf of a boolean is never empty, so these formats always get an OPTIONS
     * clause. Other formats get OPTIONS only when a path is given, and null means no clause.
     */
    private static String genOptionDefStr(StorageType storageType, String dataPath, CsvFormatInfo csvFormatInfo) {
        String pathKV = null;
        if (StringUtils.isNotEmpty(dataPath)) {
            pathKV = "path " + withStrQuote(dataPath);
        }
        if (storageType == StorageType.CSV || storageType == StorageType.JSON) {
            StringJoiner joiner = new StringJoiner(", ");
            optionalJoin(joiner, pathKV);
            // Entries whose value is null or empty come back from genOpKVStr as null and are
            // skipped by optionalJoin, so only set options are written.
            optionalJoin(joiner, genOpKVStr("header", String.valueOf(csvFormatInfo.isWithColumnHeader())));
            optionalJoin(joiner, genOpKVStr("delimiter", csvFormatInfo.getDelimiter()));
            optionalJoin(joiner, genOpKVStr("quote", csvFormatInfo.getQuoteChar()));
            optionalJoin(joiner, genOpKVStr("escape", csvFormatInfo.getEscapeChar()));
            optionalJoin(joiner, genOpKVStr("dateformat", csvFormatInfo.getDateFormat()));
            optionalJoin(joiner, genOpKVStr("timestampformat", csvFormatInfo.getTimestampFormat()));
            String kvsStr = joiner.toString();
            if (StringUtils.isNotEmpty(kvsStr)) {
                return " OPTIONS " + "(" + kvsStr + ")";
            }
        }

        if (StringUtils.isNotEmpty(pathKV)) {
            return " OPTIONS " + "(" + pathKV + ")";
        }
        return null;
    }

    private static void optionalJoin(StringJoiner joiner, String v) {
        Optional.ofNullable(v).map(joiner::add);
    }

    /**
     * Returns null rather than an empty string so that callers can skip the option entirely.
     */
    private static String genOpKVStr(String k, String v) {
        if (StringUtils.isEmpty(v)) {
            return null;
        }
        return k + "=" + withStrQuote(v);
    }

    /**
     * Only names are listed, quoted with backticks, keeping the column order; with no partition
     * column the result is null and the clause is left out.
     */
    private static String genPartColsDefStr(List<Column> columns) {
        List<String> partColNames = columns.stream()
                .filter(Column::isPartitionColumn)
                .map(Column::getName)
                .map(name -> withQuote(name, "`"))
                .collect(Collectors.toList());
        if (!partColNames.isEmpty()) {
            return " PARTITIONED BY (" + String.join(", ", partColNames) + ")";
        }
        return null;
    }


    public static String genDeleteTableSql(String dbName, String tblName) {
        return genSql(
                () -> "DROP TABLE IF EXISTS " + withQuote(dbName, "`") + "." + withQuote(tblName, "`"),
                () -> "DROP TABLE IF EXISTS " + withQuote(dbName, "\"") + "." + withQuote(tblName, "\""));
    }

    public static String genGetTableSql(String dbName, String tblName) {
        return genSql(
                () -> "DESCRIBE EXTENDED " + withQuote(dbName, "`") + "." + withQuote(tblName, "`"),
                () -> "DESCRIBE " + withQuote(dbName, "\"") + "." + withQuote(tblName, "\""));
    }

    public static String genListTablesSql(String dbName, String tblPattern) {
        Function<String, String> func = quoteChar -> {
            String sql = "SHOW TABLES FROM " + withQuote(dbName, quoteChar);
            if (StringUtils.isNotEmpty(tblPattern)) {
                sql += " LIKE " + withStrQuote(tblPattern);
            }
            return sql;
        };
        return genSql(
                () -> func.apply("`"),
                () -> func.apply("\""));
    }


    /**
     * partSpec.toString() is inserted as is, with no quoting or escaping done here.
     */
    public static String genGetPartitionSql(String dbName, String tblName, PartitionSpec partSpec) {
        return genSql(
                () -> "DESCRIBE EXTENDED "
                        + withQuote(dbName, "`") + "."
                        + withQuote(tblName, "`") + " "
                        + "PARTITION(" + partSpec.toString() + ")",
                () -> {
                    throw new UnsupportedOperationException("Currently generate hetuEngine get partition sql is unsupported");
                });
    }

    public static String genListPartitionsSql(String dbName, String tblName) {
        return genSql(
                () -> "SHOW PARTITIONS "
                        + withQuote(dbName, "`") + "."
                        + withQuote(tblName, "`"),
                () -> {
                    throw new UnsupportedOperationException("Currently generate hetuEngine list partitions sql is unsupported");
                });
    }

    /**
     * Spark gives SHOW USER FUNCTIONS FROM `db` LIKE 'p', and HETU_ENGINE, with no scope word,
     * gives SHOW FUNCTIONS FROM "db" LIKE 'p'; empty dbName or pattern drops its clause.
     */
    public static String genListFunctions(String dbName, String funcPattern) {
        BiFunction<String, String, String> func = (scope, quoteChar) -> {
            String sql = "SHOW" + (StringUtils.isNotEmpty(scope) ? " " + scope : "") + " FUNCTIONS";
            if (StringUtils.isNotEmpty(dbName)) {
                sql += " FROM " + withQuote(dbName, quoteChar);
            }
            if (StringUtils.isNotEmpty(funcPattern)) {
                sql += " LIKE " + withStrQuote(funcPattern);
            }
            return sql;
        };
        return genSql(
                () -> func.apply("USER", "`"),
                () -> func.apply(null, "\""));
    }

    /**
     * Doubles any embedded quote character so the name cannot end the quoting early: a`b becomes
     * `a``b`.
     */
    private static String withQuote(String name, String quoteChar) {
        return quoteChar + StringUtils.replace(name, quoteChar, quoteChar + quoteChar) + quoteChar;
    }

    /**
     * HETU_ENGINE escapes a single quote by doubling it, while Spark escapes with backslashes.
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * before each quote would itself be doubled. Under Spark, it's becomes 'it\'s'.
     */
    private static String withStrQuote(String value) {
        if (dialect == SqlDialect.HETU_ENGINE) {
            return "'" + StringUtils.replace(value, "'", "''") + "'";
        }
        return "'" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'") + "'";
    }

    /**
     * The finally block closes the result set whether func returns or throws; a null resultSet is
     * still handed to func and only the close is skipped.
     */
    public static <T> T resultSetWithClose(ResultSet resultSet, DliFunction<ResultSet, T> func) throws DLIException {
        try {
            return func.apply(resultSet);
        } finally {
            if (resultSet != null) resultSet.close();
        }
    }

    public static <T> void validOrThrow(T input,
                                        Predicate<T> predicate,
                                        String message) {
        if (!predicate.test(input)) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * The six format entries differ in at least one class, so at most one key can match; returns
     * Unknown when none does or when an argument is null, since equals on a non-null value returns
     * false for null.
     */
    public static String getDataType(String serde, String inputFormat, String outputFormat) {
        for (Map.Entry<String, Table.HiveSerDe> entry : HIVE_SER_DE_MAP.entrySet()) {
            Table.HiveSerDe hiveSerDe = entry.getValue();
            if (hiveSerDe.getSerde().equals(serde) && hiveSerDe.getInputFormat().equals(inputFormat) && hiveSerDe.getOutputFormat().equals(outputFormat)) {
                return entry.getKey();
            }
        }
        return "Unknown";
    }

    /**
     * Input must be non-empty and wrapped in matching [ ] or { }; a mixed pair such as [ and } is
     * rejected, and [] yields an empty map.
     */
    public static Map<String, String> toMap(String str) {
        // The first and last characters, the brackets, are dropped.
        if (StringUtils.isEmpty(str) || !hasSpecifyPrefixAndSuffix(str)) {
            throw new IllegalArgumentException("Expected input should be link '[k1=v1, k2=v2]' or '{k1=v1, k2=v2}'");
        }
        // Each comma-separated piece is trimmed and split on =. Pieces without exactly one = are
        // dropped, so a=, a or a=b=c are skipped. Space around = is kept, so a = 1 gives key "a "
        // and value " 1". A repeated key makes Collectors.toMap throw IllegalStateException.
        return Arrays.stream(str.substring(1, str.length() - 1).split(","))
                .map(kv -> kv.trim().split("="))
                .filter(arr -> arr.length == 2)
                .collect(Collectors.toMap(arr -> arr[0], arr -> arr[1]));
    }

    private static boolean hasSpecifyPrefixAndSuffix(String str) {
        return (str.startsWith("[") && str.endsWith("]")) || (str.startsWith("{") && str.endsWith("}"));
    }

    /**
     * Text that does not match the format throws DateTimeParseException.
     */
    public static long parseTimeStrToMills(String str) {
        // The wall-clock time is read in the zone the text names.
        return ZonedDateTime.parse(str, JAVA_DEFAULT_TS_FORMAT).toInstant().toEpochMilli();
    }

}
