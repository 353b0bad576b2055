/*
 * Wraps a fixed set of rows in the forward-only result set by loading them all into an in-memory
 * reader at construction.
 */
package com.huawei.dli.jdbc;

import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.read.impl.InMemoryReader;

import com.google.common.collect.Lists;

import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * A result set of fixed rows held in memory.
 */
public class DliStaticResultSet extends DliForwardResultSet {
    public DliStaticResultSet(Statement statement, List<Column> columns, Iterator<Object[]> rows) {
        // The row iterator is drained into a list here, so the iterator is spent once the
        // constructor returns.
        super(statement, columns, new InMemoryReader(columns, Lists.newArrayList(rows)), -1);
    }
}
