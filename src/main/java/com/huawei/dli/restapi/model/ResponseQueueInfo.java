package com.huawei.dli.restapi.model;

/**
 * Reply of a queue creation.
 */
public class ResponseQueueInfo extends GlobalResponse {
    private String queueName;

    public String getQueueName() {
        return queueName;
    }
}
