/*
 * Streams a finished job's exported result one row at a time. The constructor asks the service
 * proxy for the result schema, converts it with resolveSchema, then obtains an export reader for
 * the same job. readNextRecord pulls rows from that reader and counts them, and close drops the
 * reader and schema and marks the session closed.
 */
package com.huawei.dli.jdbc.utils;

import com.huawei.dli.jdbc.DliResultSetMetaData;
import com.huawei.dli.sdk.Reader;
import com.huawei.dli.sdk.common.Row;
import com.huawei.dli.sdk.common.TableSchema;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.IOException;

public class QueryExportFetchingSession extends ResultFetchingSession {
    private Reader reader;
    private int fetchedRows;
    private boolean isClosed = false;
    private DliResultSetMetaData schema;

    public QueryExportFetchingSession(String jobId, IDliServiceProxy serviceProxy) throws DliException {
        this.fetchedRows = 0;
        TableSchema resultSchema = serviceProxy.getResultSchema(jobId);
        this.schema = resolveSchema(resultSchema);
        this.reader = serviceProxy.exportJobResult(jobId);
    }

    @Override
    public Object[] readNextRecord() throws DliException {
        // Reads after close are rejected with the connection-already-closed error code.
        if (isClosed) {
            throw new DliException("Query result fetching session has been closed",
                    ErrorCode.JDBC_CONNECTION_ALREADY_CLOSED_ERROR.toString());
        }
        try {
            Row row = reader.read();
            // The counter rises only after a successful read, so a read that throws is not
            // counted.
            fetchedRows++;
            return row.getCols().toArray();
        } catch (DLIException | IOException e) {
            throw new DliException(e);
        }
    }

    @Override
    public long getTotalCount() {
        return -1;
    }

    @Override
    public int getFetchedRows() {
        // -1 signals that the reader has no more rows
        return reader.hasNext() ? fetchedRows : -1;
    }

    @Override
    public DliResultSetMetaData getSchema() {
        return schema;
    }

    @Override
    public void close() {
        // Clearing these references and setting isClosed makes any later readNextRecord call
        // throw.
        this.schema = null;
        this.reader = null;
        this.fetchedRows = 0;
        this.isClosed = true;
    }
}
