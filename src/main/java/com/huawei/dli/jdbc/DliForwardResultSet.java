package com.huawei.dli.jdbc;

import com.huawei.dli.jdbc.model.DliException;
import com.huawei.dli.jdbc.utils.ConnectionResource;
import com.huawei.dli.jdbc.utils.ErrorCode;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType.TypeName;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only result set over an SDK reader, ending after expectNum rows (0 or less: no limit).
 * With the connection's "dli.boolean.type.return.int", "dli.decimal.type.return.string" and
 * "dli.date.type.return.string", boolean values come back as 1/0 and decimals and dates as
 * strings, and the metadata says so.
 */
public class DliForwardResultSet implements ResultSet {
    private final Statement statement;
    private final List<Column> columns;
    private final com.huawei.dli.sdk.read.ResultSet reader;
    private final long expectNum;
    private final boolean boolToInt;
    private final boolean decimalToString;
    private final boolean dateToString;
    private Object[] current;
    private int row = 0;
    private boolean wasNull = false;
    private boolean closed = false;

    public DliForwardResultSet(DliStatement statement, SQLJob sqlJob, long expectNum) throws SQLException {
        this(statement, sqlJob.getResultSchema(), openReader(sqlJob), expectNum);
    }

    public DliForwardResultSet(Statement statement, List<Column> columns, com.huawei.dli.sdk.read.ResultSet reader,
        long expectNum) {
        this.statement = statement;
        this.columns = columns;
        this.reader = reader;
        this.expectNum = expectNum;
        ConnectionResource connRes = statement instanceof DliStatement
            ? ((DliStatement) statement).getConnection().getConnRes() : new ConnectionResource();
        this.boolToInt = connRes.isBoolTypeToInt();
        this.decimalToString = connRes.isDecimalTypeToString();
        this.dateToString = connRes.isDateTypeToString();
    }

    private static com.huawei.dli.sdk.read.ResultSet openReader(SQLJob sqlJob) throws SQLException {
        try {
            return sqlJob.getResultSet();
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        checkClosed();
        current = null;
        if (expectNum > 0 && row >= expectNum) {
            return false;
        }
        try {
            Row next = reader.hasNext() ? reader.read() : null;
            if (next == null) {
                return false;
            }
            current = next.getRecord().toArray();
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
        row++;
        return true;
    }

    /**
     * The values of the current row as read, before any type-return setting applies.
     */
    protected Object[] rowAtCursor() {
        return current;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            reader.close();
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
        if (statement != null && !statement.isClosed() && statement.isCloseOnCompletion()) {
            statement.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        List<Column> shown = new ArrayList<>(columns.size());
        for (Column column : columns) {
            TypeName type = TypeName.fromName(column.getType().getName());
            boolean asInt = boolToInt && type == TypeName.BOOLEAN;
            boolean asString = decimalToString && type == TypeName.DECIMAL || dateToString && type == TypeName.DATE;
            shown.add(asInt || asString ? new Column(column.getName(),
                new PrimitiveType(asInt ? TypeName.INT : TypeName.STRING)) : column);
        }
        return new DliResultSetMetaData(shown);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new DliException("No column " + columnLabel, ErrorCode.JDBC_COLUMN_NOT_FOUND_ERROR.toString());
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkClosed();
        if (current == null) {
            throw new DliException("No current row");
        }
        if (columnIndex < 1 || columnIndex > current.length) {
            throw new DliException("No column " + columnIndex, ErrorCode.JDBC_COLUMN_NOT_FOUND_ERROR.toString());
        }
        Object value = current[columnIndex - 1];
        wasNull = value == null;
        if (boolToInt && value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (decimalToString && value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (dateToString && value instanceof Date) {
            return value.toString();
        }
        return value;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase(((String) value).trim()) || "1".equals(((String) value).trim());
        }
        return value != null && toNumber(value).doubleValue() != 0;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? 0 : toNumber(value).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? 0L : toNumber(value).longValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? 0D : toNumber(value).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(toNumber(value).toString());
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        try {
            return value == null || value instanceof Date ? (Date) value : value instanceof java.util.Date
                ? new Date(((java.util.Date) value).getTime()) : Date.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw convertError(value, "date");
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        try {
            return value == null || value instanceof Timestamp ? (Timestamp) value : value instanceof java.util.Date
                ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw convertError(value, "timestamp");
        }
    }

    @Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    @Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    @Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    @Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    @Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    @Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

    private Number toNumber(Object value) throws DliException {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw convertError(value, "number");
        }
    }

    private DliException convertError(Object value, String type) {
        return new DliException(String.format("Cannot read '%s' as a %s", value, type),
            ErrorCode.JDBC_DATA_TYPE_CONVERT_ERROR.toString());
    }

    private void checkClosed() throws DliException {
        if (closed) {
            throw new DliException("The result set is closed", ErrorCode.JDBC_RESULTSET_ALREADY_CLOSED_ERROR.toString());
        }
    }

    // Not used by any caller of the driver.
    @Override public byte getByte(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public short getShort(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public float getFloat(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte[] getBytes(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getAsciiStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getUnicodeStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getBinaryStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte getByte(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public short getShort(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public float getFloat(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte[] getBytes(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getAsciiStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getUnicodeStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getBinaryStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean absolute(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean relative(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setFetchDirection(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setFetchSize(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNull(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(int a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(int a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(int a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(int a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(int a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(int a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(int a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(int a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(int a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTimestamp(int a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNull(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(String a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(String a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(String a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(String a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(String a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(String a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(String a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(String a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(String a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTimestamp(String a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob getBlob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob getClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array getArray(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob getBlob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob getClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array getArray(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Date getDate(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Date getDate(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(int a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(String a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateArray(int a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateArray(String a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(int a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(String a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(int a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(String a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getNString(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getNString(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getNCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getNCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public <T> T getObject(int a, Class<T> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public <T> T getObject(String a, Class<T> b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
