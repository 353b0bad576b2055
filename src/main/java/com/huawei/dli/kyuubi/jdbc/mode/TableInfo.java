/*
 * Pairs a database and table name with an optional comment and column list. The longer constructor
 * chains to the shorter one, so both set the names the same way.
 */
package com.huawei.dli.kyuubi.jdbc.mode;

import java.util.List;

/**
 * A DLI table as listed or described: database, name, comment and columns.
 */
public class TableInfo {
    private String dbName;
    private String tableName;
    private String comment;
    private List<ColumnInfo> columns;

    /**
     * This form leaves comment and columns null, so getColumns returns null for a table built this
     * way.
     */
    public TableInfo(String dbName, String tableName) {
        this.dbName = dbName;
        this.tableName = tableName;
    }

    public TableInfo(String dbName, String tableName, String comment, List<ColumnInfo> columns) {
        this(dbName, tableName);
        this.comment = comment;
        this.columns = columns;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the list reference that was passed in, not a copy made here.
     */
    public List<ColumnInfo> getColumns() {
        return columns;
    }
}
