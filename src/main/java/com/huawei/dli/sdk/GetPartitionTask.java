/*
 * Reads the partitions of one table in the range from offset up to offset + limit by paging
 * through showPartitions, and appends each page to a list passed in. The partition list, message
 * list and latch all come from the caller, so several tasks can share them; the caller waits on
 * the latch and then checks the messages for failures. When tasks share these lists, the lists
 * must accept concurrent add and addAll calls.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.PartitionInfo;
import com.huawei.dli.restapi.model.PartitionResult;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches one slice (offset, limit) of a table's partitions in pages of 500 into its own list. A
 * failure goes into the message list; the latch is counted down in every case.
 */
public class GetPartitionTask implements Runnable {
    private static final int PAGE_SIZE = 500;

    private final String databaseName;

    private final String tableName;

    private final int offset;

    private final int limit;

    private final List<PartitionInfo> partitionInfos;

    private final DLIClient client;

    private final List<String> messages;

    private final CountDownLatch latch;

    public GetPartitionTask(String databaseName, String tableName, int offset, int limit,
        List<PartitionInfo> partitionInfos, DLIClient client, List<String> messages, CountDownLatch latch) {
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.offset = offset;
        this.limit = limit;
        this.partitionInfos = partitionInfos;
        this.client = client;
        this.messages = messages;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // Worked example: with offset 1000 and limit 1200, requests start at 1000, 1500 and
            // 2000, with sizes 500, 500 and 200.
            for (int start = offset; start < offset + limit; start += PAGE_SIZE) {
                // The size is capped by what remains of the slice, so the last request never reads
                // past offset + limit.
                PartitionResult result = client.getRestApi().showPartitions(client.getProjectId(), databaseName,
                    tableName, client.getAuthToken(), start, Math.min(offset + limit - start, PAGE_SIZE));
                if (!result.getIsSuccess()) {
                    messages.add(result.getMessage());
                    // An unsuccessful page stops the task, and partitions from earlier pages stay
                    // in the list.
                    return;
                }
                partitionInfos.addAll(result.getPartitions().getPartitionInfos());
            }
        } catch (ApiException | DLIException | RuntimeException e) {
            messages.add(e.getMessage());
        } finally {
            // The latch is counted down on every exit path, so a caller waiting on it is not
            // blocked by this task.
            latch.countDown();
        }
    }
}
