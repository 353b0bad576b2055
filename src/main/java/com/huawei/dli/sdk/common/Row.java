/*
 * Holds one record of a DLI table as a list of values positioned by the columns of a TableSchema.
 * The constructor sizes the list to the column count, and typed setters check the index and the
 * column's DataType before storing a value. Typed getters check the type again and cast the stored
 * object. getRowString and getCsvString walk the columns in schema order and turn each value into
 * text through getDataToString, which picks the typed getter from the column type, escapes strings
 * and formats dates and timestamps. Every check reads the schema, so the schema must match the
 * values in cols.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.common.type.DliArray;
import com.huawei.dli.sdk.common.type.DliMap;
import com.huawei.dli.sdk.common.type.DliStruct;
import com.huawei.dli.sdk.exception.DLIException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is data unit of DLI Table, which contain table schema.
 *
 *
 */
public class Row {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * SimpleDateFormat pattern with millisecond digits and a numeric zone offset in the form
     * +0800, taken from the JVM default time zone.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZZ";
    private TableSchema schema;
    /**
     * One slot per schema column, index for index; a slot stays null until a setter fills it, and
     * null serializes as an empty field.
     */
    private List<Object> cols = new ArrayList<>();

    /**
     * build Row according to TableSchema.
     * @param schema (TableSchema object), which figured out Row's table schema.
     */
    public Row(TableSchema schema) {
        // Pre-fills one null per column because the setters use List.set, which throws
        // IndexOutOfBoundsException on an ArrayList whose size does not already cover the index;
        // without this loop every setter would fail on a new row.
        this.schema = schema;
        for (int i = 0; i < schema.getColumns().size(); i++) {
            cols.add(null);
        }
    }

    public TableSchema getSchema() {
        return schema;
    }

    public List<Object> getCols() {
        return cols;
    }

    /**
     * Replaces the list as given, with no check of its length or element classes against the
     * schema; a typed getter later casts the element and throws ClassCastException if, say, an INT
     * slot holds a String.
     */
    public void setCols(List<Object> cols) {
        this.cols = cols;
    }

    /**
     * To set the data for the specified item.
     *
     * @param index The position of the item.
     * @param data  The item data.
     * @throws DLIException if the index is out of range or the column type does not match.
     */
    public void setString(int index, String data) throws DLIException {
        // Delegates to setColData, which needs the column to be exactly STRING; a null value is
        // stored and later written as an empty field.
        setColData(index, data, DataType.STRING);
    }

    public void setInt(int index, Integer data) throws DLIException {
        setColData(index, data, DataType.INT);
    }

    public void setBigInteger(int index, BigInteger data) throws DLIException {
        setColData(index, data, DataType.BIGINT);
    }

    public void setBigDecimal(int index, BigDecimal data) throws DLIException {
        setColData(index, data, DataType.DECIMAL);
    }

    /**
     * Unlike setColData, accepts either a LONG or a BIGINT column. The bound check rejects any
     * index at or past the column count: with 3 columns, index 3 throws DLIException.
     */
    public void setLong(int index, Long data) throws DLIException {
        int num = schema.getColumns().size();
        if (index > num - 1) {
            throw new DLIException(
                    "Columns length is " + num + " cols,index is greater than the length of columns");
        }
        Column column = schema.getColumn(index);
        // A Long stored in a BIGINT column can still be read back through getBigInteger, which
        // converts via the value's string form.
        if (!DataType.LONG.equals(column.getType()) && !DataType.BIGINT.equals(column.getType())) {
            throw new DLIException("Data type mismatch,"
                    + index + " col type is " + column.getType());
        } else {
            cols.set(index, data);
        }
    }

    /**
     * Accepts either a SHORT or a SMALLINT column; getShort accepts the same pair, so a value set
     * here reads back from either type.
     */
    public void setShort(int index, Short data) throws DLIException {
        int num = schema.getColumns().size();
        if (index > num - 1) {
            throw new DLIException(
                    "Columns length is " + num + " cols,index is greater than the length of columns");
        }
        Column column = schema.getColumn(index);
        if (!DataType.SHORT.equals(column.getType()) && !DataType.SMALLINT.equals(column.getType())) {
            throw new DLIException("Data type mismatch,"
                    + index + " col type is " + column.getType());
        } else {
            cols.set(index, data);
        }
    }

    public void setDouble(int index, Double data) throws DLIException {
        setColData(index, data, DataType.DOUBLE);
    }

    public void setFloat(int index, Float data) throws DLIException {
        setColData(index, data, DataType.FLOAT);
    }

    public void setBoolean(int index, Boolean data) throws DLIException {
        setColData(index, data, DataType.BOOLEAN);
    }

    public void setDate(int index, Date data) throws DLIException {
        setColData(index, data, DataType.DATE);
    }

    public void setTimestamp(int index, Timestamp data) throws DLIException {
        setColData(index, data, DataType.TIMESTAMP);
    }

    public void setTinyint(int index, Byte tinyintData) throws DLIException {
        setColData(index, tinyintData, DataType.TINYINT);
    }

    public void setStruct(int index, DliStruct data) throws DLIException {
        setColData(index, data, DataType.STRUCT);
    }

    public void setArray(int index, DliArray data) throws DLIException {
        setColData(index, data, DataType.ARRAY);
    }

    public void setMap(int index, DliMap data) throws DLIException {
        setColData(index, data, DataType.MAP);
    }

    /**
     * Build row data to string text format.
     * @return String.
     * @throws DLIException if a column's data type does not match.
     */
    public String getRowString() throws DLIException {
        // Joins the column texts with commas and ends the line with a newline, turning null into
        // an empty field and leaving strings unquoted. With INT 1, STRING null and BOOLEAN true
        // the result is "1,,true\n"; a schema with no columns yields an empty string with no
        // newline.
        int size = schema.getColumns().size();
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < size; index++) {
            DataType type = schema.getColumn(index).getType();
            String str = getDataToString(type, index);
            str = str == null ? "" : str;
            if (index != size - 1) {
                sb.append(str).append(",");
            } else {
                sb.append(str).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Build row data to string csv format.
     * @return String.
     * @throws DLIException if a column's data type does not match.
     */
    public String getCsvString() throws DLIException {
        // Like getRowString, but a non-null STRING value is wrapped in double quotes while a null
        // leaves the field empty, so an empty string ("") stays distinct from null. With INT 1,
        // STRING a"b and a null STRING the result is 1,"a\"b", plus a newline, because
        // getDataToString has already escaped the quote.
        int size = schema.getColumns().size();
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < size; index++) {
            DataType type = schema.getColumn(index).getType();
            String str = getDataToString(type, index);
            if (str != null) {
                // Compares the numeric codes, which are distinct for each constant, so this has
                // the same effect as comparing the enum constants.
                if (type.getValue() == DataType.STRING.getValue()) {
                    sb.append("\"").append(str).append("\"");
                } else {
                    sb.append(str);
                }
            }

            // The separator is appended even when the value was null, so every line has one field
            // per column.
            if (index != size - 1) {
                sb.append(",");
            } else {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Shared check for setters that need an exact type match: setInt on a BIGINT column throws
     * DLIException, since only setLong and setShort accept two types.
     */
    private void setColData(int index, Object data, DataType dataType) throws DLIException {
        int num = schema.getColumns().size();
        if (index > num - 1) {
            throw new DLIException(
                    "Columns length is " + num + " cols,index is greater than the length of columns");
        }
        Column column = schema.getColumn(index);
        if (!dataType.equals(column.getType())) {
            throw new DLIException("Data type mismatch,"
                    + index + " col type is " + column.getType());
        } else {
            cols.set(index, data);
        }
    }

    /**
     * To get the string data for the specified item.
     *
     * @param columnIdx The position of the item.
     * @throws DLIException if the column type does not match.
     * @return string data.
     */
    public String getString(int columnIdx) throws DLIException {
        // The getters compare getValue codes rather than enum constants; since each constant has
        // its own code, the outcome is the same.
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.STRING.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        }

        // The cast relies on the setters having stored a String here; a list installed through
        // setCols with another class in this slot throws ClassCastException.
        return (String) cols.get(columnIdx);
    }

    public Integer getInt(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.INT.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Integer) cols.get(columnIdx);
        }
    }

    /**
     * Accepts SHORT or SMALLINT, matching setShort, and casts the stored object to Short.
     */
    public Short getShort(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if ((DataType.SHORT.getValue() == dataType.getValue()) || (DataType.SMALLINT.getValue() == dataType.getValue())) {
            return (Short) cols.get(columnIdx);
        } else {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        }
    }

    /**
     * Accepts LONG or BIGINT and converts through the value's text rather than casting, so a
     * stored Long or BigInteger both work. A BigInteger outside the long range, such as
     * 9223372036854775808, makes Long.parseLong throw NumberFormatException.
     */
    public Long getLong(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();

        if ((DataType.LONG.getValue() != dataType.getValue()) && (DataType.BIGINT.getValue() != dataType.getValue())) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        }
        // A null slot returns null early, since String.valueOf(null) would give "null" and
        // parseLong would then throw.
        if (cols.get(columnIdx) == null) {
            return null;
        }
        String longStr = String.valueOf(cols.get(columnIdx));
        return Long.parseLong(longStr);
    }

    /**
     * Accepts BIGINT or LONG and rebuilds the value from its text, so a Long set through setLong
     * on a BIGINT column comes back as a BigInteger of the same value.
     */
    public BigInteger getBigInteger(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if ((DataType.BIGINT.getValue() != dataType.getValue()) && (DataType.LONG.getValue() != dataType.getValue())) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        }

        if (cols.get(columnIdx) == null) {
            return null;
        }
        String bigIntegerStr = String.valueOf(cols.get(columnIdx));
        return new BigInteger(bigIntegerStr);
    }

    public Double getDouble(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.DOUBLE.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Double) cols.get(columnIdx);
        }
    }

    public Float getFloat(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.FLOAT.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Float) cols.get(columnIdx);
        }
    }

    public BigDecimal getBigDecimal(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.DECIMAL.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (BigDecimal) cols.get(columnIdx);
        }
    }

    public Boolean getBoolean(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.BOOLEAN.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Boolean) cols.get(columnIdx);
        }
    }

    public Date getDate(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.DATE.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Date) cols.get(columnIdx);
        }
    }

    public Timestamp getTimestamp(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.TIMESTAMP.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Timestamp) cols.get(columnIdx);
        }
    }

    /**
     * Public like the other typed getters; the writers read TINYINT columns through it.
     */
    public Byte getTinyint(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.TINYINT.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (Byte) cols.get(columnIdx);
        }
    }

    public DliStruct getStruct(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.STRUCT.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (DliStruct) cols.get(columnIdx);
        }
    }

    public DliArray getArray(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.ARRAY.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (DliArray) cols.get(columnIdx);
        }
    }

    public DliMap getMap(int columnIdx) throws DLIException {
        DataType dataType = schema.getColumn(columnIdx).getType();
        if (DataType.MAP.getValue() != dataType.getValue()) {
            throw new DLIException("Data type mismatch,"
                    + columnIdx + " col type is " + dataType);
        } else {
            return (DliMap) cols.get(columnIdx);
        }
    }

    /**
     * Picks the typed getter for the column's type and returns its text, or null when the slot is
     * null. Each of the 16 DataType constants has a case, so the default branch and the final
     * return are reached only for a constant not listed here. SMALLINT and SHORT both read through
     * getShort, and BIGINT through getBigInteger, so BIGINT values stored as Long are printed too.
     */
    private String getDataToString(DataType type, int index) throws DLIException {
        switch (type) {
            case INT:
                Integer dataInt = getInt(index);
                return dataInt == null ? null : String.valueOf(dataInt);
            case SMALLINT:
                Short dataSmallInt = getShort(index);
                return dataSmallInt == null ? null : String.valueOf(dataSmallInt);
            case BIGINT:
                BigInteger dataBigInt = getBigInteger(index);
                return dataBigInt == null ? null : String.valueOf(dataBigInt);
            case LONG:
                Long dataLong = getLong(index);
                return dataLong == null ? null : String.valueOf(dataLong);
            case SHORT:
                Short dataShort = getShort(index);
                return dataShort == null ? null : String.valueOf(dataShort);
            case DOUBLE:
                Double dataDouble = getDouble(index);
                return dataDouble == null ? null : String.valueOf(dataDouble);
            case FLOAT:
                Float dataFloat = getFloat(index);
                return dataFloat == null ? null : String.valueOf(dataFloat);
            case DECIMAL:
                BigDecimal dataDecimal = getBigDecimal(index);
                return dataDecimal == null ? null : String.valueOf(dataDecimal);
            case BOOLEAN:
                Boolean dataBoolean = getBoolean(index);
                return dataBoolean == null ? null : String.valueOf(dataBoolean);
            case STRING:
                // Backslashes are doubled first so the backslashes added by the later replacements
                // are not doubled again. Then a quote becomes \", a carriage return becomes the
                // two characters \r and a line feed becomes \n, so a b"c value with a line break
                // is written as b\"c\n on one line.
                String dataStr = getString(index);
                return dataStr == null
                        ? null
                        : dataStr
                                .replaceAll("\\\\", "\\\\\\\\")
                                .replaceAll("\"", "\\\\\"")
                                .replaceAll("\r", "\\\\r")
                                .replaceAll("\n", "\\\\n");
            case DATE:
                SimpleDateFormat dateFormat;
                // A new formatter is built on each call, so no SimpleDateFormat instance, which
                // keeps mutable state, is shared between calls.
                dateFormat = new SimpleDateFormat(DATE_FORMAT);
                Date date = getDate(index);
                if (date == null) {
                    return null;
                } else {
                    return dateFormat.format(date);
                }
            case TIMESTAMP:
                SimpleDateFormat timestampFormat;
                timestampFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
                Timestamp timestamp = getTimestamp(index);
                // Formats with TIMESTAMP_FORMAT, so the text carries milliseconds and the default
                // zone's offset; the value is not quoted in CSV output.
                return timestamp == null ? null : timestampFormat.format(timestamp);
            case TINYINT:
                Byte tinyintData = getTinyint(index);
                return tinyintData == null ? null : String.valueOf(tinyintData);
            case STRUCT:
                DliStruct structData = getStruct(index);
                // STRUCT, ARRAY and MAP values are written as their own toString text, with none
                // of the escaping or quoting that STRING values get, so any commas they contain
                // reach the output as is.
                return structData == null ? null : structData.toString();
            case ARRAY:
                DliArray arrayData = getArray(index);
                return arrayData == null ? null : arrayData.toString();
            case MAP:
                DliMap mapData = getMap(index);
                return mapData == null ? null : mapData.toString();
            default:
                break;
        }
        return null;
    }
}
