/*
 * Holds one cached query result: the rows as a deque of column-value arrays, the column schema,
 * and whether the rows cover only part of the job's result. Both constructors copy the given
 * deque, so later changes to the caller's deque do not reach the stored rows. The getter and
 * setter pass the deque itself without copying.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import com.huawei.dli.sdk.meta.types.Column;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class SqlCacheInfo {
    private LinkedBlockingDeque<Object[]> rows;
    private List<Column> schema;
    /**
     * Set by DLICacheResultSet when the job reported more results than the rows that were kept.
     */
    private boolean isPartial;

    /**
     * Leaves isPartial false.
     */
    public SqlCacheInfo(LinkedBlockingDeque<Object[]> rows, List<Column> schema) {
        this.rows = new LinkedBlockingDeque<> (rows);
        this.schema = schema;
    }

    public SqlCacheInfo(LinkedBlockingDeque<Object[]> rows, List<Column> schema, boolean isPartial) {
        this.rows = new LinkedBlockingDeque<> (rows);
        this.schema = schema;
        this.isPartial = isPartial;
    }

    public LinkedBlockingDeque<Object[]> getRows() {
        return  rows;
    }

    public void setRows(LinkedBlockingDeque<Object[]> rows) {
        this.rows = rows;
    }

    public List<Column> getSchema() {
        return schema;
    }

    public void setSchema(List<Column> schema) {
        this.schema = schema;
    }

    public boolean getIsPartial() {
        return isPartial;
    }

    public void setIsPartial(boolean isPartial) {
        this.isPartial = isPartial;
    }
}
