package com.huawei.dli.sdk.read;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;

/**
 * Interface represents intermediate result set maker by some reader.
 *
 */
public interface ResultSet {

    /**
     * Init its original resource.
     *
     * @throws DLIException Exception when read metadata.
     */
    void init() throws DLIException;

    /**
     * Read one row from result.
     *
     * @return record
     * @throws DLIException Exception when read metadata.
     */
    Row read() throws DLIException;

    /**
     * Close the reader.
     *
     * @throws DLIException Exception when read metadata.
     */
    void close() throws DLIException;

    /**
     * Check if still has data.
     *
     * @return Whether there's next row or not.
     * @throws DLIException Exception when read metadata.
     */
    boolean hasNext() throws DLIException;
}
