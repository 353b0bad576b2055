/*
 * Merges the rows of several result sets into one stream by draining each on its own pool thread
 * into a shared bounded queue, from which read takes rows on the caller's thread. init must run
 * first: it initializes the inner readers and then submits one producer task per reader. The total
 * row count comes from the caller, and hasNext and the end checks in read rely on it rather than
 * on the queue; rows from different readers arrive interleaved in no fixed order.
 */
package com.huawei.dli.sdk.read.impl;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.read.ResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedResultSet implements ResultSet {
    private static final Logger log = LoggerFactory.getLogger(CachedResultSet.class);

    private static final int POLL_WAIT_SECONDS = 3;
    private static final int DOTTING_THRESHOLD = 5000;

    /**
     * Bounded at 10000 rows; when it is full, producers wait in offer until read takes rows.
     */
    private final ArrayBlockingQueue<Row> buffQueue = new ArrayBlockingQueue<>(10000);

    private final List<ResultSet> readers;
    private final List<Future<Void>> producers = new ArrayList<>();
    private final long resultCount;
    private ExecutorService threadPool;
    private long fetchCount = 0;

    public CachedResultSet(List<ResultSet> readers, long resultCount) {
        this.readers = readers;
        this.resultCount = resultCount;
    }

    @Override
    public void init() throws DLIException {
        // With no readers, no pool is created and the producer list stays empty. A later read with
        // a positive count then finds every producer ended and fails with the readers-ended error.
        if (readers.isEmpty()) {
            return;
        }
        for (ResultSet reader : readers) {
            reader.init();
        }
        threadPool = Executors.newFixedThreadPool(readers.size());
        readers.forEach(innerReader -> {
            ProducerTask readerTask = new ProducerTask(buffQueue, innerReader);
            producers.add(threadPool.submit(readerTask));
        });

    }

    @Override
    public Row read() throws DLIException {
        if (hasNext()) {
            try {
                Row row = buffQueue.poll(POLL_WAIT_SECONDS, TimeUnit.SECONDS);
                // A wait with no row goes on while a producer runs. A failed producer ends the read
                // with its error, and producers that all ended without the counted rows end it too.
                while (row == null) {
                    boolean allEnded = true;
                    for (Future<Void> producer : producers) {
                        if (producer.isDone()) {
                            // get on a finished task either returns normally or rethrows the
                            // task's failure as ExecutionException, which is caught below.
                            producer.get();
                        } else {
                            allEnded = false;
                        }
                    }
                    // Once every producer has ended, no more rows can arrive, so only what is
                    // already queued is taken, without waiting. Example: with a count of 10 and
                    // producers that ended after queuing 8 rows, the 9th read finds the queue
                    // empty and fails with 8 of 10.
                    row = allEnded ? buffQueue.poll() : buffQueue.poll(POLL_WAIT_SECONDS, TimeUnit.SECONDS);
                    if (row == null && allEnded) {
                        throw new DLIException("Fetch data failed, readers ended after " + fetchCount
                            + " of " + resultCount + " rows");
                    }
                }
                // Pre-increment makes the log fire on rows 5000, 10000 and so on.
                if (++fetchCount % DOTTING_THRESHOLD == 0) {
                    log.info("Current buffer size: {}", buffQueue.size());
                }
                return row;
            } catch (InterruptedException e) {
                throw new DLIException("Fetch data failed", e);
            } catch (ExecutionException e) {
                throw new DLIException("Fetch data failed", e.getCause());
            }
        } else {
            throw new DLIException("There is no new data to fetch, please check");
        }
    }

    @Override
    public void close() throws DLIException {
        for (ResultSet r : readers) {
            r.close();
        }
        // Drops queued rows not yet read; shutdown stops new tasks but does not interrupt
        // producers still running.
        buffQueue.clear();
        if (threadPool != null) {
            threadPool.shutdown();
        }
    }

    @Override
    public boolean hasNext() throws DLIException {
        // Depends only on the count, so it stays true while the queue is momentarily empty.
        return fetchCount < resultCount;
    }

    static class ProducerTask implements Callable<Void> {
        /**
         * Seconds a producer waits for queue space; if read takes no row for that long, the task
         * fails with the timeout error, which read then reports.
         */
        private static final int OFFER_WAIT_SECONDS = 28;
        private final ArrayBlockingQueue<Row> buffer;
        private final ResultSet reader;

        ProducerTask(ArrayBlockingQueue<Row> buffer, ResultSet reader) {
            this.buffer = buffer;
            this.reader = reader;
        }

        @Override
        public Void call() throws Exception {
            while (reader.hasNext()) {
                // A reader gives null for an object with no rows; the queue takes no nulls.
                Row row = reader.read();
                if (row != null && !buffer.offer(row, OFFER_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    throw new DLIException("Write data to buff timeout!!!");
                }
            }
            return null;
        }
    }
}
