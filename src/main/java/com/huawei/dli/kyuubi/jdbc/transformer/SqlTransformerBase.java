/*
 * Base link of a chain of responsibility for incoming SQL. Each transformer either claims a
 * statement by returning itself from transform or defers to its successor, and the chain ends in
 * null when no link claims it. The claiming link's sql, noResult, fixedResult and resultSet then
 * steer how the statement is run and answered. By default a statement has a result and must be
 * executed, and resultSet returns null.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.DliConnection;
import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStatement;
import com.huawei.dli.kyuubi.jdbc.utils.DliConnectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * sql拦截器基类，子类对于不需要拦截的，调用super.transform()即可
 */
public abstract class SqlTransformerBase {
    private SqlTransformerBase next;
    // 需要执行的sql
    protected String sql;

    public SqlTransformerBase(String sql) {
        // sql must not be null; it is trimmed once here.
        this.sql = sql.trim();
    }

    public void addNext(SqlTransformerBase next) {
        this.next = next;
    }

    public SqlTransformerBase transform() {
        return null == this.next ? null : this.next.transform();
    }

    /**
     * Pushes a rewritten sql into every downstream link before passing control on; with no
     * successor it returns null and the rewrite is not stored anywhere.
     */
    public SqlTransformerBase transform(String sql) {
        if (this.next == null) {
            return null;
        }

        refreshSql(sql);
        return this.next.transform();
    }

    private void refreshSql(String sql) {
        if (this.next == null) {
            return;
        }
        this.next.sql = sql;
        this.next.refreshSql(sql);
    }

    public boolean noResult() {
        return false;
    }

    // 为true时返回固定结果集，不执行后面相关sql
    public boolean fixedResult() {
        return false;
    }

    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        return null;
    }

    public String getSql() {
        return this.sql;
    }

    /**
     * Opens a new DLI connection from engine config, for results built without a forwarded result
     * set.
     */
    protected DliStatement newStatement() throws SQLException {
        return new DliStatement((DliConnection) DliConnectionUtils.newConnection(JdbcSQLEngine.kyuubiConf()));
    }
}
