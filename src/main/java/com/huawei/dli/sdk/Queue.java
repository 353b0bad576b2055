/*
 * Holds the details of one DLI queue and can delete it through the client's REST API. The client
 * supplies the API, the project id and the auth token for that call. queueId is set only by the
 * longer constructor; otherwise it stays null, and toString prints it as null.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.ResponseInfo;
import com.huawei.dli.sdk.common.ChargingMode;
import com.huawei.dli.sdk.exception.DLIException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue in a DLI project.
 */

public class Queue {

    private static final Logger LOGGER =  LoggerFactory.getLogger(Queue.class);

    private String queueId;
    private String queueName;
    private String owner;
    private int cuCount;
    private String description;
    private long createTime;
    private ChargingMode chargingMode;
    private DLIClient client;

    public Queue(String queueName, String owner, int cuCount, String description, long createTime,
            ChargingMode chargingMode, DLIClient client) {
        super();
        this.queueName = queueName;
        this.owner = owner;
        this.cuCount = cuCount;
        this.description = description;
        this.createTime = createTime;
        this.chargingMode = chargingMode;
        this.client = client;
    }

    public Queue(String queueId, String queueName, String owner,
            int cuCount, String description, long createTime,
            ChargingMode chargingMode, DLIClient client) {
        // Fills the shared fields through the shorter constructor, then adds the id.
        this(queueName, owner, cuCount, description, createTime, chargingMode, client);
        this.queueId = queueId;
    }

    /**
     * delete the queue according to queue name
     *
     * @throws DLIException
     *             if the deletion fails
     */
    public void deleteQueue() throws DLIException {
        try {
            // Deletes by queue name within the client's project, not by queueId.
            ResponseInfo response = client.getRestApi().deleteQueue(client.getProjectId(), queueName, client.getAuthToken());
            // A response flagged as unsuccessful is logged and turned into DLIException carrying
            // its message.
            if (!response.getIsSuccess()) {
                LOGGER.error(response.getMessage());
                throw new DLIException(response.getMessage());
            }
            LOGGER.info("Queue is deleted succeed, queueName: " + queueName);
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public String toString() {
        // Includes every field except the client.
        return "Queue{" +
                "queueId='" + queueId + '\'' +
                ", queueName='" + queueName + '\'' +
                ", owner='" + owner + '\'' +
                ", cuCount=" + cuCount +
                ", description='" + description + '\'' +
                ", createTime=" + createTime +
                ", chargingMode=" + chargingMode +
                '}';
    }

    public String getQueueId() {
        return queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getOwner() {
        return owner;
    }

    public int getCuCount() {
        return cuCount;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public ChargingMode getChargingMode() {
        return chargingMode;
    }

    public DLIClient getClient() {
        return client;
    }
}
