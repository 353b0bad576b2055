/*
 * Presents a result schema's column list through the JDBC ResultSetMetaData interface. Every
 * column argument is 1-based and read as list index column - 1. The column's type name string is
 * resolved to a TypeName constant, which drives both the reported type name and the java.sql.Types
 * code. Precision, scale and display size come from parsing the parameter strings of primitive
 * types. The other metadata methods throw SQLFeatureNotSupportedException.
 */
package com.huawei.dli.jdbc;

import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType.TypeName;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.List;

/**
 * Metadata of a result schema. Precision and scale come from the type's parameters, such as
 * decimal(10,2) or varchar(20), and are 0 for types without them.
 */
public class DliResultSetMetaData implements ResultSetMetaData {
    /**
     * Held as passed in, and its order sets the column numbers, so the first element is column 1.
     */
    private final List<Column> columns;

    public DliResultSetMetaData(List<Column> columns) {
        this.columns = columns;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        // No range check is made here, so column 0 or a column above getColumnCount fails in
        // List.get instead of with an SQLException.
        return columns.get(column - 1).getName();
    }

    @Override
    public String getColumnLabel(int column) {
        // Labels are the same as names, since no alias is tracked separately.
        return getColumnName(column);
    }

    @Override
    public String getColumnTypeName(int column) {
        // Lowercases the enum constant's name, so the text carries no parameters: a decimal(10,2)
        // column resolved to DECIMAL reports "decimal".
        return typeName(column).name().toLowerCase();
    }

    @Override
    public int getColumnType(int column) {
        switch (typeName(column)) {
            case BOOLEAN: return Types.BOOLEAN;
            case TINYINT: return Types.TINYINT;
            case SMALLINT: return Types.SMALLINT;
            case INT: return Types.INTEGER;
            case BIGINT: return Types.BIGINT;
            case FLOAT: return Types.FLOAT;
            case REAL: return Types.REAL;
            case DOUBLE: return Types.DOUBLE;
            case DECIMAL: return Types.DECIMAL;
            case DATE: return Types.DATE;
            case TIME: return Types.TIME;
            case TIMESTAMP: return Types.TIMESTAMP;
            case CHAR: return Types.CHAR;
            case BINARY: return Types.BINARY;
            case ARRAY: return Types.ARRAY;
            // java.sql.Types has no code for maps, so MAP columns report JAVA_OBJECT.
            case MAP: return Types.JAVA_OBJECT;
            case STRUCT: return Types.STRUCT;
            case VOID: return Types.NULL;
            // Any TypeName without its own case here falls back to VARCHAR.
            default: return Types.VARCHAR;
        }
    }

    @Override
    public int getPrecision(int column) {
        return parameter(column, 0);
    }

    @Override
    public int getScale(int column) {
        return parameter(column, 1);
    }

    @Override
    public int getColumnDisplaySize(int column) {
        // Display size is the precision, so a type without parameters reports 0.
        return getPrecision(column);
    }

    private TypeName typeName(int column) {
        return TypeName.fromName(columns.get(column - 1).getType().getName());
    }

    private int parameter(int column, int index) {
        Object type = columns.get(column - 1).getType();
        // Only PrimitiveType carries parameters; any other type object, and a primitive type with
        // a null list, gives 0.
        List<String> parameters = type instanceof PrimitiveType ? ((PrimitiveType) type).getParameters() : null;
        // Example: parameters ["10", " 2"] give precision 10 and scale 2 after trim. ["20"] gives
        // precision 20 and scale 0 because index 1 is past the end. A parameter that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        return parameters == null || parameters.size() <= index ? 0 : Integer.parseInt(parameters.get(index).trim());
    }

    // Not used by any caller of the driver.
    @Override public boolean isAutoIncrement(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isCaseSensitive(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isSearchable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isCurrency(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public int isNullable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isSigned(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getSchemaName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getTableName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getCatalogName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isReadOnly(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isDefinitelyWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public String getColumnClassName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    /**
     * The wrapper methods are unsupported as well, so this object cannot be unwrapped through
     * JDBC.
     */
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
