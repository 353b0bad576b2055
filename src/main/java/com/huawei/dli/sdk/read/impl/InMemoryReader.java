/*
 * Serves rows held in memory in the order given, removing each row as read returns it, so hasNext
 * turns false once all have been read.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.read.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class InMemoryReader implements ResultSet {
    private LinkedBlockingDeque<Row> rows;
    private boolean closed = false;

    public InMemoryReader(List<Row> rows) {
        // The list is copied into the deque, so later changes to the caller's list are not seen.
        this.rows = new LinkedBlockingDeque<>(rows);
    }

    public InMemoryReader(List<Column> schema, LinkedBlockingDeque<Object[]> rows) {
        this.rows = new LinkedBlockingDeque<>();

        for (Object[] item : rows) {
            Row row = new Row(schema);
            // Each array is copied into a new list, so setting a value on the row leaves the
            // caller's array unchanged.
            row.setRecord(new ArrayList<>(Arrays.asList(item)));
            this.rows.add(row);
        }
    }

    public InMemoryReader(List<Column> schema, List<Object[]> rows) {
        this.rows = new LinkedBlockingDeque<>();

        for (Object[] item : rows) {
            Row row = new Row(schema);
            row.setRecord(new ArrayList<>(Arrays.asList(item)));
            this.rows.add(row);
        }
    }

    @Override
    public void init() {
        return;
    }

    @Override
    public Row read() throws DLIException {
        // Returns null once the rows are used up.
        return rows.poll();
    }

    @Override
    public void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }
        this.closed = true;
    }

    @Override
    public boolean hasNext() throws DLIException {
        return !rows.isEmpty();
    }
}
