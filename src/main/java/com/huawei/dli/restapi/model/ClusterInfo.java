/*
 * Holds one cluster entry of a listing; all six fields are private and exposed through getters
 * only.
 */
package com.huawei.dli.restapi.model;

/**
 * A cluster of a listing.
 */
public class ClusterInfo {
    private String clusterName;
    private String owner;
    /**
     * Primitive int: stays 0 when never set, so 0 can't be told from a missing count.
     */
    private int cuCount;
    private String description;
    /**
     * Also primitive, so an unset time reads as 0.
     */
    private long createTime;
    private String status;

    public String getClusterName() {
        return clusterName;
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

    public String getStatus() {
        return status;
    }
}
