package com.huawei.dli.sdk.write;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;

/**
 * the data writer to obs
 */
public interface Writer {
    /**
     * write the row to obs, if finished close to take effective
     *
     * @param row record
     * @throws DLIException dli sdk exception
     */
    void write(Row row) throws DLIException;

    /**
     * flush the write data to obs
     *
     * @throws DLIException dli sdk exception
     */
    void flush() throws DLIException;

    /**
     * close the write
     *
     * @throws DLIException dli sdk exception
     */
    void close() throws DLIException;
}
