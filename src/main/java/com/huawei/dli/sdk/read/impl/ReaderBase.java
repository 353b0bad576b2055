/*
 * Holds the state shared by readers that walk a list of OBS objects in order, keeping one object's
 * stream and iterator open at a time. A subclass sets toIterFunc in its constructor; init must
 * then run before reading, recording the object count and opening the first object.
 * getNextIterator moves to the next object, and reconnectAndSkipHandled reopens the current one
 * and skips the records already read from it.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.util.ObsProxy;
import com.obs.services.model.ObsObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReaderBase<T extends Iterator<?>> implements ResultSet {
    private static final Logger log = LoggerFactory.getLogger(ReaderBase.class);

    // Max retry time to reconnect
    static final int MAX_RECONNECT_NUM = 5;

    final ObsProxy obsProxy;
    final List<Column> resultSchema;
    final List<ObsObject> objects;

    /**
     * Index of the next object to open; the open object is at nextIterIdx - 1.
     */
    int totalIter = 0;
    int nextIterIdx = 0;

    /**
     * Null when there are no objects.
     */
    T iterator;

    /**
     * Stream of the object the iterator reads. It is closed when another object is opened and when
     * the reader is closed.
     */
    InputStream stream;

    /**
     * Records returned from the open object; a reconnect skips this many.
     */
    int readRecordsPerIter = 0;

    /**
     * Must be set by the subclass before init, which calls it through createIterator.
     */
    Function<InputStream, T> toIterFunc;

    boolean closed = false;

    ReaderBase(ObsProxy obsProxy, List<Column> resultSchema, List<ObsObject> objects) {
        this.obsProxy = obsProxy;
        this.resultSchema = resultSchema;
        this.objects = objects;
    }

    @Override
    public void init() throws DLIException {
        this.totalIter = this.objects.size();
        log.info("Object size: {}", totalIter);

        this.iterator = getNextIterator();
    }

    protected T getNextIterator() throws DLIException {
        // Returns null once every object has been opened; the record count resets only when a new
        // object opens.
        if (totalIter > 0 && nextIterIdx < totalIter) {
            readRecordsPerIter = 0;
            return createIterator(false);
        }

        return null;
    }

    protected T createIterator(boolean recreate) throws DLIException {
        // If recreate, means act for reconnect
        int currIterIdx = recreate ? nextIterIdx - 1 : nextIterIdx++;
        ObsObject object = objects.get(currIterIdx);
        log.info("{} iterator for object: {}", recreate ? "Recreate" : "Create", object.getObjectKey());
        // Only the latest stream is kept open.
        IOUtils.closeQuietly(stream);
        stream = obsProxy.getObjectStream(object.getBucketName(), object.getObjectKey());
        return toIterFunc.apply(stream);
    }

    /**
     * Up to five attempts, counting only failures. An object that now yields fewer records than
     * were already read counts as a failed attempt, and the last failure is thrown as a
     * DLIException.
     */
    protected void reconnectAndSkipHandled() throws DLIException {
        int retryTime = 0;
        while (true) {
            try {
                iterator = createIterator(true);
                log.warn("Reconnect, and skip records: {}", readRecordsPerIter);

                final long startTime = System.currentTimeMillis();
                // Skip the records already handled from the current object
                for (int i = 0; i < readRecordsPerIter; i++) {
                    if (iterator.hasNext()) {
                        iterator.next();
                    } else {
                        throw new DLIException(String.format(Locale.ROOT,
                            "Unexpected error, pre read records: %d, but now only read records: %d",
                            readRecordsPerIter, i));
                    }
                }
                final long endTime = System.currentTimeMillis();
                log.info("Skip records cost: {}ms", endTime - startTime);

                return;
            } catch (Exception e) {
                log.warn("Reconnect failed " + (++retryTime) + " times", e);
                if (retryTime >= MAX_RECONNECT_NUM) {
                    throw new DLIException("Reconnect failed over max retry times", e);
                }
            }
        }
    }

    @Override
    public void close() throws DLIException {
        if (closed) {
            throw new IllegalStateException("The reader state is closed");
        }

        log.info("Close reader.");
        IOUtils.closeQuietly(stream);
        this.closed = true;
    }
}
