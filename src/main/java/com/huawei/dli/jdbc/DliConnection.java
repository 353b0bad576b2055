/*
 * Implements a JDBC Connection that keeps its settings in a ConnectionResource and the closed
 * flag, and hands out DliStatement objects bound to itself. createStatement, getSchema and
 * setSchema first call checkClosed, so after close they fail with the already-closed error code.
 * The schema methods read and write the database name held in that ConnectionResource, which
 * DliForwardResultSet also reads through the statement for its type-return settings. Every other
 * Connection method throws, mostly SQLFeatureNotSupportedException.
 */
package com.huawei.dli.jdbc;

import com.huawei.dli.jdbc.model.DliException;
import com.huawei.dli.jdbc.utils.ConnectionResource;
import com.huawei.dli.jdbc.utils.ErrorCode;
import com.huawei.dli.sdk.common.DLIInfo;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection holds settings only: every statement submits its own SQL job. The schema is the
 * current database, kept in the ConnectionResource ("use db" changes it).
 */
public class DliConnection implements Connection {
    /**
     * Shared with DliForwardResultSet, which reads its type-return settings from it, and changed
     * by setSchema; getConnRes hands out this same object, not a copy.
     */
    private final ConnectionResource connRes;
    /**
     * Derived once in the constructor; this class does not re-derive it when connRes changes
     * later, for example through setSchema.
     */
    private final DLIInfo dliInfo;
    /**
     * volatile, so a close() on one thread is seen by checkClosed on another without further
     * locking.
     */
    private volatile boolean closed = false;

    public DliConnection(ConnectionResource connRes) {
        this.connRes = connRes;
        this.dliInfo = connRes.toDliInfo();
    }

    public ConnectionResource getConnRes() {
        return connRes;
    }

    DLIInfo getDliInfo() {
        return dliInfo;
    }

    /**
     * Used by createStatement, getSchema and setSchema, so each of them fails with
     * JDBC_CONNECTION_ALREADY_CLOSED_ERROR once close has run.
     */
    void checkClosed() throws DliException {
        if (closed) {
            throw new DliException("The connection is closed", ErrorCode.JDBC_CONNECTION_ALREADY_CLOSED_ERROR.toString());
        }
    }

    /**
     * Each call returns a new DliStatement bound to this connection; nothing here tracks them, so
     * this class's close does not close them.
     */
    @Override
    public DliStatement createStatement() throws SQLException {
        checkClosed();
        return new DliStatement(this);
    }

    /**
     * Returns whatever name connRes holds, so a database set through setSchema, or changed by
     * other code through getConnRes, is what this reports.
     */
    @Override
    public String getSchema() throws SQLException {
        checkClosed();
        return connRes.getDatabaseName();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // The name is passed straight to connRes without being checked here, so null or an unknown
        // name is stored as given.
        checkClosed();
        connRes.setDatabaseName(schema);
    }

    @Override
    public void close() {
        // Only sets the flag: nothing is released here, and repeated calls are harmless.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        // Never throws, so callers may ask after close.
        return closed;
    }

    // Not used by any caller of the driver.
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String nativeSQL(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Auto-commit and transactions are not offered; code that sets auto-commit or commits on each
     * use gets SQLFeatureNotSupportedException.
     */
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean getAutoCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void commit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void rollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No DatabaseMetaData is given, so tools that browse schemas through JDBC metadata fail here.
     */
    @Override public DatabaseMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setCatalog(String catalog) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getCatalog() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public java.sql.Statement createStatement(int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public java.sql.Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws instead of returning true or false, so a connection check built on isValid cannot use
     * this driver.
     */
    @Override public boolean isValid(int timeout) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * SQLClientInfoException is thrown because the interface method declares only that checked
     * exception, and SQLFeatureNotSupportedException is not a subclass of it.
     */
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * unwrap and isWrapperFor throw rather than answer false, so code that probes for other
     * interfaces must catch the exception.
     */
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
