/*
 * Describes one table column: its name, its type both as a DataType and as a fuller DataTypeInfo,
 * an optional description, and whether it is a partition column. Constructors that take a
 * DataTypeInfo derive the DataType from it. Those that take a DataType obtain the DataTypeInfo
 * from TypeInfoUtils.getPrimitiveTypeInfo, so both fields are set either way. Constructors without
 * a description leave it null, and those without the partition flag leave it false.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.common.type.TypeInfoUtils;

public class Column {

    /**
     * 列名
     */
    private String columnName;

    /**
     * 列的数据类型
     */
    private DataType type;

    /**
     * 描述信息
     */
    private String description;

    /**
     * 当前列的数据类型信息
     */
    private DataTypeInfo dataTypeInfo;

    /**
     * 该列是否是分区字段
     */
    private boolean isPartitionColumn;

    /**
     * dataTypeInfo must be non-null, since its DataType is read at once.
     */
    public Column(String columnName, DataTypeInfo dataTypeInfo, String description,boolean isPartitionColumn) {
        this.columnName = columnName;
        this.description = description;
        this.dataTypeInfo = dataTypeInfo;
        this.type = dataTypeInfo.getDataType();
        this.isPartitionColumn = isPartitionColumn;
    }

    public Column(String columnName, DataTypeInfo dataTypeInfo, String description) {
        this.columnName = columnName;
        this.description = description;
        this.dataTypeInfo = dataTypeInfo;
        this.type = dataTypeInfo.getDataType();

    }
    public Column(String columnName, DataTypeInfo dataTypeInfo) {
        this.columnName = columnName;
        this.dataTypeInfo = dataTypeInfo;
        this.type = dataTypeInfo.getDataType();

    }


    /**
     * Only the bare DataType is available here, so the DataTypeInfo comes entirely from
     * TypeInfoUtils.getPrimitiveTypeInfo(type).
     */
    public Column(String columnName, DataType type, String description) {
        this.columnName = columnName;
        this.type = type;
        this.description = description;
        this.dataTypeInfo = TypeInfoUtils.getPrimitiveTypeInfo(type);
    }

    public Column(String columnName, DataType type, String description, boolean isPartitionColumn) {
        this.columnName = columnName;
        this.type = type;
        this.description = description;
        this.dataTypeInfo = TypeInfoUtils.getPrimitiveTypeInfo(type);
        this.isPartitionColumn = isPartitionColumn;
    }

    public Column(String columnName, DataType type) {
        this.columnName = columnName;
        this.type = type;
        this.dataTypeInfo = TypeInfoUtils.getPrimitiveTypeInfo(type);
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public DataTypeInfo getDataTypeInfo() {
        return dataTypeInfo;
    }

    public boolean isPartitionColumn() {
        return isPartitionColumn;
    }

    /**
     * Leaves out dataTypeInfo, so a decimal's precision and scale do not appear, and prints the
     * partition flag inside quotes, as in isPartitionColumn='false'.
     */
    @Override
    public String toString() {
        return "Column{" + "columnName='" + columnName + '\'' + ", type=" + type + ", description='"
                + description + '\'' + ", isPartitionColumn='" + isPartitionColumn + '\'' + '}';
    }
}
