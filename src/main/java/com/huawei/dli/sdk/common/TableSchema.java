package com.huawei.dli.sdk.common;

import java.util.List;

/**
 * The columns of a table or of a query result, in order.
 */
public class TableSchema {
    private final List<Column> columns;

    public TableSchema(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }
}
