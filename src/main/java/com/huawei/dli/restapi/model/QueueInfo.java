/*
 * Serves both as a queue to create, through setters for name, size, description and charging mode,
 * and as a listed queue whose id, owner and creation time are read-only.
 */
package com.huawei.dli.restapi.model;

/**
 * A queue, as created and as listed.
 */
public class QueueInfo {
    private String queueId;
    private String queueName;
    private String owner;
    /**
     * Primitive int: an unset count reads as 0.
     */
    private int cuCount;
    private String description;
    private long createTime;
    /**
     * chargingMode is primitive as well, so an unset value reads as 0.
     */
    private int chargingMode;

    public String getQueueId() {
        return queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getOwner() {
        return owner;
    }

    public int getCuCount() {
        return cuCount;
    }

    public void setCuCount(int cuCount) {
        this.cuCount = cuCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getChargingMode() {
        return chargingMode;
    }

    public void setChargingMode(int chargingMode) {
        this.chargingMode = chargingMode;
    }
}
