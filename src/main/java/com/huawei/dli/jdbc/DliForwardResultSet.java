/*
 * Presents the rows of a DLI SQL job as a forward-only JDBC ResultSet. next pulls one SDK Row at a
 * time into current and counts rows against expectNum; getObject reads from that array and applies
 * the boolean, decimal and date settings, and the typed getters convert its result through
 * toNumber or the Date and Timestamp parsers. The label getters resolve names through findColumn,
 * and getMetaData reports column types rewritten to match the same settings. The settings are read
 * once, when the set is constructed, from the statement's ConnectionResource. close closes the
 * reader once and also closes the statement when it is marked close-on-completion.
 */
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
    /**
     * Any Statement may be given, including null; only a DliStatement supplies connection
     * settings, and only a statement that is not null and is marked close-on-completion is closed
     * by close().
     */
    private final Statement statement;
    /**
     * The schema as the SDK reports it; findColumn matches against these names, and getMetaData
     * builds rewritten copies per call without changing this list.
     */
    private final List<Column> columns;
    private final com.huawei.dli.sdk.read.ResultSet reader;
    /**
     * Example: with expectNum 2 and five rows available, next returns true twice and then false
     * without reading further; 0 or less reads until the reader runs out.
     */
    private final long expectNum;
    /**
     * These three flags are fixed at construction, so changing the connection's settings later
     * does not affect an open result set.
     */
    private final boolean boolToInt;
    private final boolean decimalToString;
    private final boolean dateToString;
    /**
     * Null before the first next, at the start of each next, and after the end, so getObject can
     * tell there is no row to read.
     */
    private Object[] current;
    /**
     * Counts the rows next has returned; incremented only after a row was actually read.
     */
    private int row = 0;
    /**
     * Set by every getObject call, and so by every typed getter, since they all read through it.
     */
    private boolean wasNull = false;
    private boolean closed = false;

    public DliForwardResultSet(DliStatement statement, SQLJob sqlJob, long expectNum) throws SQLException {
        // Java evaluates arguments left to right, so the result schema is fetched before
        // openReader asks the job for its rows.
        this(statement, sqlJob.getResultSchema(), openReader(sqlJob), expectNum);
    }

    public DliForwardResultSet(Statement statement, List<Column> columns, com.huawei.dli.sdk.read.ResultSet reader,
        long expectNum) {
        this.statement = statement;
        this.columns = columns;
        this.reader = reader;
        this.expectNum = expectNum;
        // A statement that is not a DliStatement, or null, gets a new default ConnectionResource,
        // and the three flags then take whatever defaults it has.
        ConnectionResource connRes = statement instanceof DliStatement
            ? ((DliStatement) statement).getConnection().getConnRes() : new ConnectionResource();
        this.boolToInt = connRes.isBoolTypeToInt();
        this.decimalToString = connRes.isDecimalTypeToString();
        this.dateToString = connRes.isDateTypeToString();
    }

    /**
     * Rethrows the SDK's DLIException as a DliException with JDBC_SQL_JOB_FAILED_ERROR and the
     * original as cause, the same wrapping next and close use.
     */
    private static com.huawei.dli.sdk.read.ResultSet openReader(SQLJob sqlJob) throws SQLException {
        try {
            return sqlJob.getResultSet();
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        // Checked first, so a closed set throws instead of reading from a closed reader.
        checkClosed();
        // Cleared before the limit test, so once next has returned false getObject reports no
        // current row instead of the previous row's values.
        current = null;
        if (expectNum > 0 && row >= expectNum) {
            return false;
        }
        try {
            // A null from read is treated like the end of the rows, so both ways the reader can
            // signal the end give false.
            Row next = reader.hasNext() ? reader.read() : null;
            if (next == null) {
                return false;
            }
            // Values are kept as the SDK gives them; the type-return settings apply only when
            // getObject reads them.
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
        // A second close returns at once, so the reader is never closed twice.
        if (closed) {
            return;
        }
        // Marked closed before the reader is closed, so if reader.close throws, the set still
        // counts as closed, a second close does not retry, and the statement is left open.
        closed = true;
        try {
            reader.close();
        } catch (DLIException e) {
            throw new DliException(e.getMessage(), ErrorCode.JDBC_SQL_JOB_FAILED_ERROR.toString(), e);
        }
        // The statement is closed only when it asked to close with its result; otherwise it stays
        // usable for further queries.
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
        // Does not check closed and builds a new list each call. Example: with boolToInt on, a
        // BOOLEAN column is reported as INT; with decimalToString on, a DECIMAL column as STRING;
        // names are kept.
        List<Column> shown = new ArrayList<>(columns.size());
        for (Column column : columns) {
            TypeName type = TypeName.fromName(column.getType().getName());
            boolean asInt = boolToInt && type == TypeName.BOOLEAN;
            // && binds tighter than ||, so this reads as (decimalToString and DECIMAL) or
            // (dateToString and DATE).
            boolean asString = decimalToString && type == TypeName.DECIMAL || dateToString && type == TypeName.DATE;
            shown.add(asInt || asString ? new Column(column.getName(),
                new PrimitiveType(asInt ? TypeName.INT : TypeName.STRING)) : column);
        }
        return new DliResultSetMetaData(shown);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // The match ignores case and the first of duplicate names wins; the result is 1-based, so
        // "ID" against columns id, name gives 1, and no match throws JDBC_COLUMN_NOT_FOUND_ERROR.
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
        // Throws before the first next and after next has returned false.
        if (current == null) {
            throw new DliException("No current row");
        }
        // The index is checked against the row's own length, 1 through current.length.
        if (columnIndex < 1 || columnIndex > current.length) {
            throw new DliException("No column " + columnIndex, ErrorCode.JDBC_COLUMN_NOT_FOUND_ERROR.toString());
        }
        Object value = current[columnIndex - 1];
        // Recorded from the raw value before any conversion, and a null value skips all
        // conversions below and comes back as null.
        wasNull = value == null;
        // Examples: true becomes 1; BigDecimal 1E+3 becomes "1000" through toPlainString; a
        // java.sql.Date becomes its yyyy-mm-dd text. A Timestamp is not a java.sql.Date, so
        // dateToString leaves timestamps as they are.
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
        // Goes through getObject, so the settings show here too: with boolToInt on, a boolean
        // column gives "1" or "0"; a null value gives Java null.
        Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // Strings count as true only for "true" in any case or "1", after trimming, so "yes" is
        // false; numbers are true when not zero, null is false, and other types go through
        // toNumber, which may throw.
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
        // Null gives 0 with wasNull true; other values go through toNumber and are narrowed by
        // intValue, so "3.9" gives 3 and values outside int range are not rejected.
        Object value = getObject(columnIndex);
        return value == null ? 0 : toNumber(value).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // Same rules as getInt, narrowed by longValue instead.
        Object value = getObject(columnIndex);
        return value == null ? 0L : toNumber(value).longValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // Same rules as getInt; a parsed string such as "2.5" keeps its fraction here.
        Object value = getObject(columnIndex);
        return value == null ? 0D : toNumber(value).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // BigDecimal values come back as they are; others are rebuilt from their text, so Double
        // 0.1 gives 0.1, true gives 1, and a decimal turned into a string by decimalToString is
        // parsed back.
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
            // A java.sql.Date comes back as is, another java.util.Date such as a Timestamp is
            // rebuilt from its milliseconds, and anything else must be text in Date.valueOf's
            // yyyy-[m]m-[d]d form or becomes a convert error.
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
            // A Timestamp comes back as is, a java.sql.Date is rebuilt from its milliseconds, and
            // text must carry both date and time for Timestamp.valueOf, so a date-only string
            // becomes a convert error.
            return value == null || value instanceof Timestamp ? (Timestamp) value : value instanceof java.util.Date
                ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw convertError(value, "timestamp");
        }
    }

    /**
     * Each label form resolves through findColumn first, so an unknown label throws before any
     * value is read.
     */
    @Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    @Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    @Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    @Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    @Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    @Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

    /**
     * Numbers pass through, booleans become 1 or 0, and anything else is parsed from its trimmed
     * text as a BigDecimal, so " 42 " gives 42 and "abc" gives a convert error.
     */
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

    /**
     * Example: value "abc" and type "number" give "Cannot read 'abc' as a number" with
     * JDBC_DATA_TYPE_CONVERT_ERROR.
     */
    private DliException convertError(Object value, String type) {
        return new DliException(String.format("Cannot read '%s' as a %s", value, type),
            ErrorCode.JDBC_DATA_TYPE_CONVERT_ERROR.toString());
    }

    /**
     * Called by next and getObject, and so by every getter that reads through getObject;
     * getMetaData, findColumn, wasNull and getStatement still answer after close.
     */
    private void checkClosed() throws DliException {
        if (closed) {
            throw new DliException("The result set is closed", ErrorCode.JDBC_RESULTSET_ALREADY_CLOSED_ERROR.toString());
        }
    }

    // Not used by any caller of the driver.
    @Override public byte getByte(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public short getShort(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Float reads are not offered; getDouble reads the same values.
     */
    @Override public float getFloat(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte[] getBytes(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Time reads are not offered; getTimestamp handles values that carry a time of day.
     */
    @Override public Time getTime(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte getByte(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public short getShort(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public float getFloat(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public byte[] getBytes(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The row count kept in row is not exposed through getRow.
     */
    @Override public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The fetch size cannot be set; next always reads one row at a time from the reader.
     */
    @Override public void setFetchSize(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Only the Calendar-free getTimestamp and getDate are offered, so values are never shifted to
     * another calendar's time zone here.
     */
    @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getNString(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getNString(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Typed getObject is not offered; callers convert the plain getObject result themselves.
     */
    @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
