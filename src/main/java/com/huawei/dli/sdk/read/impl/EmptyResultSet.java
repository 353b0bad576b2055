/*
 * Result set with no rows: init and close do nothing, hasNext is always false and read always
 * returns null.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.read.ResultSet;

public class EmptyResultSet implements ResultSet {
    @Override
    public void init() throws DLIException {
    }

    @Override
    public Row read() throws DLIException {
        return null;
    }

    @Override
    public void close() throws DLIException {
    }

    @Override
    public boolean hasNext() throws DLIException {
        return false;
    }
}
