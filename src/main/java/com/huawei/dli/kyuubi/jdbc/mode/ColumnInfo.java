/*
 * Holds the name, comment and type string of one column of a described table. The values are set
 * only in the constructor, since there are no setters.
 */
package com.huawei.dli.kyuubi.jdbc.mode;

/**
 * A column of a described DLI table.
 */
public class ColumnInfo {
    private String columnName;
    private String columnComment;
    /**
     * The type is kept as the plain string it was given and is never parsed.
     */
    private String type;

    public ColumnInfo(String columnName, String columnComment, String type) {
        this.columnName = columnName;
        this.columnComment = columnComment;
        this.type = type;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnComment() {
        return columnComment;
    }

    public String getType() {
        return type;
    }
}
