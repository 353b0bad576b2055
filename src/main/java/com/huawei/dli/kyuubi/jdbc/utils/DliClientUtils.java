/*
 * Runs one SQL statement through a DlikyuubiStatment wrapper and collects every resulting row into
 * a list. The Properties overload opens a fresh connection from the engine's Kyuubi config and
 * delegates to the Connection overload. The Connection overload closes both the statement and the
 * connection before returning.
 */
package com.huawei.dli.kyuubi.jdbc.utils;

import com.huawei.dli.kyuubi.jdbc.DlikyuubiStatment;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;
import org.apache.kyuubi.engine.jdbc.schema.Row;
import org.apache.kyuubi.engine.jdbc.util.ResultSetWrapper;

public class DliClientUtils {

    public static List<Row> executeQuery(String sql, Properties properties) throws SQLException {
        Connection connection = DliConnectionUtils.newConnection(JdbcSQLEngine.kyuubiConf(), properties);
        return executeQuery(sql, connection);
    }

    /**
     * The given connection is closed in every case, including on exception, so callers must not
     * use it again after this call.
     */
    public static List<Row> executeQuery(String sql, Connection connection) throws SQLException {
        Statement statement = null;
        try {
            statement = new DlikyuubiStatment(connection.createStatement());
            boolean hasResult = statement.execute(sql);
            // Returns null, not an empty list, when the statement produces no result set, such as
            // a DDL or update statement.
            if (!hasResult) {
                return null;
            }
            ResultSetWrapper resultSetWrapper = new ResultSetWrapper(statement);
            return Arrays.stream(resultSetWrapper.toArray()).collect(Collectors.toList());
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
