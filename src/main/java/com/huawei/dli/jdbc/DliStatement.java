/*
 * Executes SQL text over a DliConnection by turning each statement into an SQLJob, blocking until
 * the job finishes, fails, is cancelled or times out, and then exposing its rows through a
 * DliForwardResultSet. execute is the single entry point: it parses the statement's annotations
 * into the annotationConf field, which directResult then reads, so the two must run in that order.
 * executeQuery and executeUpdate both go through execute. The statement keeps at most one current
 * result set, closing it before the next run and on close. Most getters and setters first check
 * that both statement and connection are open.
 */
package com.huawei.dli.jdbc;

import com.huawei.dli.jdbc.model.DliException;
import com.huawei.dli.jdbc.utils.ConnectionResource;
import com.huawei.dli.jdbc.utils.ErrorCode;
import com.huawei.dli.jdbc.utils.SqlUtils;
import com.huawei.dli.jdbc.utils.StringUtils;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.common.JobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each statement as one SQL job in the connection's current database and waits for it,
 * polling every "monitorperiod" seconds for at most "jobtimeout" seconds. "use db" is handled
 * here and only changes the current database.
 */
public class DliStatement implements Statement {
    /**
     * Used with matches(), so the whole annotation-free text must be the use statement: a
     * case-insensitive keyword, optional backticks, a name of word characters and dots, and an
     * optional semicolon. "USE `sales.db`;" captures sales.db. Leading spaces or anything after
     * the semicolon make the match fail, and the text then goes to the service as a job.
     */
    private static final Pattern USE_DB = Pattern.compile("(?i)use\\s+`?([\\w.]+)`?\\s*;?");

    private final DliConnection connection;
    /**
     * The "set key=value" annotations of the statement being run (see SqlUtils).
     */
    protected Map<String, String> annotationConf = new HashMap<>();
    /**
     * The result of the last execute; null after a use statement or after a job with no result
     * schema.
     */
    private ResultSet resultSet;
    /**
     * -1 while a result set is current or before any run, and 0 after a run that gave no result
     * set.
     */
    private int updateCount = -1;
    /**
     * 0 means no cap; a positive value caps the rows handed to the next result set.
     */
    private int maxRows = 0;
    private boolean closed = false;
    /**
     * Set by closeOnCompletion: closing the job's result set then closes this statement.
     */
    private boolean closeOnCompletion = false;

    public DliStatement(DliConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Order matters: the old result set is closed first, and annotationConf is replaced from
        // the full text before directResult reads it, so a job gets only the current statement's
        // settings.
        checkClosed();
        closeResultSet();
        annotationConf = SqlUtils.getConfAnnotation(sql);
        Matcher useDb = USE_DB.matcher(SqlUtils.removeConfAnnotation(sql));
        if (useDb.matches()) {
            // A use statement submits no job; it only switches the connection's schema, which
            // later jobs run in.
            connection.setSchema(useDb.group(1));
            resultSet = null;
        } else {
            resultSet = directResult(getCurrentDatabase(), sql);
        }
        // Follows the JDBC rule of -1 when the outcome is a result set.
        updateCount = resultSet == null ? 0 : -1;
        return resultSet != null;
    }

    /**
     * With "dli.sql.checkNoResultQuery" set, DML/DDL is refused. Otherwise a statement without a
     * result gives an empty result set.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Runs on the annotation-free text before execute, so a refused statement submits no job.
        if (connection.getConnRes().isCheckNoResultQuery()) {
            StringUtils.checkForNoResult(SqlUtils.removeConfAnnotation(sql));
        }
        if (!execute(sql)) {
            // An empty static result set with no columns stands in for null, so callers of
            // executeQuery always get a result set to iterate.
            resultSet = new DliStaticResultSet(this, Collections.emptyList(), Collections.emptyIterator());
        }
        return resultSet;
    }

    /**
     * The service reports no row counts, so this returns 0.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Any result set the job produced stays available through getResultSet until the next run
        // or close.
        execute(sql);
        return 0;
    }

    /**
     * Submits sql, without its annotations, as a job in database db, on the connection's engine
     * type ("enginetype", else spark). The connection's "dli." and
     * "spark." settings and those of the annotations go with it as job conf. Returns null when
     * the job has no result schema.
     */
    protected ResultSet directResult(String db, String sql) throws SQLException {
        ConnectionResource connRes = connection.getConnRes();
        SQLJob sqlJob = new SQLJob(connection.getDliInfo(), db, SqlUtils.removeConfAnnotation(sql));
        // Left unset when the connection names no engine, so the SQLJob default applies.
        if (connRes.getEngineType() != null) {
            sqlJob.setEngineType(connRes.getEngineType());
        }
        // Copies the connection's settings first and puts annotation values after, so an
        // annotation overrides a connection setting with the same key. Annotation keys without
        // DLI_CONF_PREFIX or SPARK_CONF_PREFIX are dropped.
        Map<String, Object> conf = new LinkedHashMap<>(connRes.getSqlConf());
        annotationConf.forEach((key, value) -> {
            if (key.startsWith(ConnectionResource.DLI_CONF_PREFIX) || key.startsWith(ConnectionResource.SPARK_CONF_PREFIX)) {
                conf.put(key, value);
            }
        });
        sqlJob.setConf(Collections.singletonList(conf));
        try {
            // SDK errors raised by submission or while polling are both rethrown as DliException
            // with the job-failed code.
            sqlJob.asyncSubmit();
            waitForJob(sqlJob, connRes.getMonitorPeriod(), connRes.getJobTimeoutSeconds());
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
        List<?> schema = sqlJob.getResultSchema();
        // With no schema there is nothing to read, so execute reports no result set.
        if (schema == null || schema.isEmpty()) {
            return null;
        }
        // Row cap example: resultDataLineNum 1000 with maxRows 50 gives 50; resultDataLineNum 0
        // with maxRows 0 gives Long.MAX_VALUE, which means no cap.
        long expectNum = connRes.getResultDataLineNum() > 0 ? connRes.getResultDataLineNum() : Long.MAX_VALUE;
        return initResultSet(sqlJob, maxRows > 0 ? Math.min(maxRows, expectNum) : expectNum);
    }

    private void waitForJob(SQLJob sqlJob, long periodSeconds, long timeoutSeconds) throws SQLException, DLIException {
        // The deadline is fixed once, before the first poll.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            JobStatus status = sqlJob.getJobStatus();
            // Status is checked before the deadline, so a job seen finished is returned even if
            // the time has run out, and at least one poll happens even with a timeout of 0.
            if (status == JobStatus.FINISHED) {
                return;
            }
            if (status == JobStatus.FAILED || status == JobStatus.CANCELLED) {
                throw new DliException(String.format("SQL job %s is %s: %s", sqlJob.getJobId(), status.getName(),
                    sqlJob.getJobMessage()), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString());
            }
            // With timeoutSeconds 60 and periodSeconds 5, polls fall at about 0, 5, ..., 60
            // seconds, and the 13th throws if the job is still running, ignoring the time each
            // poll takes.
            if (System.currentTimeMillis() >= deadline) {
                throw new DliException(String.format("SQL job %s did not finish within %d seconds", sqlJob.getJobId(),
                    timeoutSeconds), ErrorCode.JDBC_SQL_JOB_TIMEOUT_ERROR.toString());
            }
            try {
                Thread.sleep(periodSeconds * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a DliException,
                // so callers can still see it.
                Thread.currentThread().interrupt();
                throw new DliException("Interrupted while waiting for SQL job " + sqlJob.getJobId(),
                    ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
            }
        }
    }

    /**
     * Protected hook that builds the result set; expectNum is the row cap worked out in
     * directResult.
     */
    protected DliForwardResultSet initResultSet(SQLJob sqlJob, long expectNum) throws SQLException {
        return new DliForwardResultSet(this, sqlJob, expectNum);
    }

    public String getCurrentDatabase() throws SQLException {
        // The current database is the connection's schema, which use statements change.
        return connection.getSchema();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkClosed();
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkClosed();
        return updateCount;
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkClosed();
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkClosed();
        maxRows = max;
    }

    @Override
    public DliConnection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // Does not call checkClosed, so closing twice is harmless: the result set is closed once
        // and then nulled.
        closeResultSet();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            // Nulling the field keeps a later close or execute from closing the same result set
            // again.
            resultSet = null;
        }
    }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw new DliException("The statement is closed", ErrorCode.JDBC_STATEMENT_ALREADY_CLOSED_ERROR.toString());
        }
        // A closed connection also makes statement calls fail.
        connection.checkClosed();
    }

    // Not used by any caller of the driver.
    @Override public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setMaxFieldSize(int max) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setEscapeProcessing(boolean enable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setQueryTimeout(int seconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean getMoreResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setFetchSize(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void addBatch(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean getMoreResults(int current) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean execute(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setPoolable(boolean poolable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Only records the flag after the open check, and isCloseOnCompletion reads it back the same
     * way.
     */
    @Override public void closeOnCompletion() throws SQLException { checkClosed(); closeOnCompletion = true; }
    @Override public boolean isCloseOnCompletion() throws SQLException { checkClosed(); return closeOnCompletion; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
