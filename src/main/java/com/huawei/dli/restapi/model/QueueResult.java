package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The queues of a project.
 */
public class QueueResult extends GlobalResponse {
    private List<QueueInfo> queues;

    public List<QueueInfo> getQueues() {
        return queues;
    }
}
