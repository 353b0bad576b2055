/*
 * Base for queries whose raw rows are reshaped into a typed result. A subclass supplies
 * convert(List<Row>). execute runs the stored SQL through DliClientUtils and converts what comes
 * back. convert(ResultSet) lets callers that already hold a JDBC result reuse the same conversion.
 */
package com.huawei.dli.kyuubi.jdbc.sqlexcutor;

import com.huawei.dli.kyuubi.jdbc.utils.DliClientUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kyuubi.engine.jdbc.schema.Row;

import scala.collection.JavaConverters;

public abstract class SqlQueryExecutor<T> {
    private String sql;
    /**
     * Extra per-query settings; null when the one-argument constructor is used.
     */
    private Properties properties;

    public SqlQueryExecutor(String sql){
        this.sql = sql;
    }

    public SqlQueryExecutor(String sql, Properties properties){
        this.sql = sql;
        this.properties = properties;
    }

    public T execute() throws SQLException {
        Properties extraProperties = new Properties();
        if (allData()) {
            // A line limit of -1 is set whenever allData is true, which is the default here unless
            // a subclass overrides it.
            extraProperties.setProperty("dli.result.line.num", "-1");
        }
        if (properties != null) {
            // Caller properties are merged last, so they override the line limit set above.
            extraProperties.putAll(properties);
        }
        List<Row> rows = DliClientUtils.executeQuery(sql, extraProperties);
        return convert(rows);
    }

    /**
     * 将ResultSet逐行读取转换为Row，再转换为目标结果
     * @param resultSet ResultSet
     * @return 目标结果
     * @throws SQLException SQLException
     */
    public T convert(ResultSet resultSet) throws SQLException {
        return convert(resultToRow(resultSet));
    }

    /**
     * Rows -> 目标结果
     * @param rows 查询结果
     * @return      目标结果
     */
    public abstract T convert(List<Row> rows);

    public boolean allData() {
        return true;
    }

    private List<Row> resultToRow(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Row> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<>();
            // JDBC columns are 1-based, hence i + 1. Every column of every row is copied into a
            // Scala list that backs the Row.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                row.add(resultSet.getObject(i + 1));
            }
            rows.add(new Row(JavaConverters.asScalaBuffer(row).toList()));
        }
        return rows;
    }
}
