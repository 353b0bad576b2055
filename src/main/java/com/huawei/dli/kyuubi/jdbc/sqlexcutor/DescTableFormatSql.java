/*
 * Turns the rows of a "describe table" result into a TableInfo holding the database, table,
 * comment and column list. The rows come either from running the SQL through the base executor or
 * from an open ResultSet. Either way convert hands them to parse. parse reads the labelled
 * Database, Table and Comment rows, then asks parseColumns for the leading column rows.
 */
package com.huawei.dli.kyuubi.jdbc.sqlexcutor;

import com.huawei.dli.kyuubi.jdbc.mode.ColumnInfo;
import com.huawei.dli.kyuubi.jdbc.mode.TableInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.kyuubi.engine.jdbc.schema.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;

public class DescTableFormatSql extends SqlQueryExecutor<TableInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DescTableFormatSql.class);

    public DescTableFormatSql(String sql){
        super(sql);
    }

    /**
     * Builds the query from its parts with no quoting, e.g. ("db1", "t1") gives "describe table
     * db1.t1".
     */
    public DescTableFormatSql(String db, String table){
        super(String.format("describe table %s.%s", db, table));
    }


    @Override
    public TableInfo convert(List<Row> rows) {
        return parse(rows);
    }

    /**
     * descTableFormat 查询前三列是详细列信息，之后是table 的详细信息。
     * @param rows 查询结果
     * @return 查询结果
     */
    private List<ColumnInfo> parseColumns(List<Row> rows){
        List<ColumnInfo> columns = new ArrayList<>();
        for(Row row: rows){
            // Rows with fewer than three cells are skipped rather than ending the scan.
            if(row.values() != null && row.values().size() >=3){
                List<Object> cols = JavaConverters.bufferAsJavaList(row.values().toBuffer());
                // A blank or "#" row starts the partition or detail sections, which list no new columns.
                if (cols.get(0).toString().trim().isEmpty() || cols.get(0).toString().startsWith("#")) {
                    break;
                }
                // The value at index 2 is passed before the one at index 1, and null values become
                // empty strings. E.g. row ("id", "int", null) yields name "id" with arguments ""
                // then "int".
                columns.add(new ColumnInfo(
                        cols.get(0).toString(),
                        cols.get(2) == null ? "" : cols.get(2).toString(),
                        cols.get(1) == null ? "" : cols.get(1).toString()
                ));
            }
        }
        return columns;
    }

    private TableInfo parse(List<Row> rows){
        // A null or empty result still yields a TableInfo with empty names, so parse never returns
        // null.
        if(rows == null || rows.size() == 0){
            LOGGER.error("Desc table format fetch no result");
            return new TableInfo("", "");
        }
        // Each label lookup scans all rows, ignoring case, and keeps only the first match. The
        // value is read from that row's second cell, e.g. ("Database", "db1", "") gives db1.
        List<Object> dbCol = rows.stream()
                .map(row -> JavaConverters.bufferAsJavaList(row.values().toBuffer()))
                .filter(row -> row.get(0) != null && row.get(0).toString().equalsIgnoreCase("Database"))
                .findFirst()
                .orElse(null);

        List<Object> tableCol = rows.stream()
                .map(row -> JavaConverters.bufferAsJavaList(row.values().toBuffer()))
                .filter(row -> row.get(0) != null && row.get(0).toString().equalsIgnoreCase("Table"))
                .findFirst()
                .orElse(null);

        // comment可以为空
        List<Object> commentCol = rows.stream()
                .map(row -> JavaConverters.bufferAsJavaList(row.values().toBuffer()))
                .filter(row -> row.get(0) != null && row.get(0).toString().equalsIgnoreCase("Comment"))
                .findFirst()
                .orElse(null);

        List<ColumnInfo> cols = parseColumns(rows);
        return new TableInfo(
                dbCol == null || dbCol.size() == 0 ? "": dbCol.get(1).toString(),
                tableCol == null || tableCol.size() == 0 ? "": tableCol.get(1).toString(),
                commentCol == null || commentCol.size() == 0 ? "": commentCol.get(1).toString(),
                cols
        );
    }
}
