/*
 * Describes one Spark batch job by id, name, state, cluster and creation time, read through
 * getters only.
 */
package com.huawei.dli.restapi.model;

/**
 * A Spark batch job.
 */
public class SessionInfo {
    private String id;
    private String name;
    private String state;
    private String clusterName;
    /**
     * Boxed Long, so null when unset.
     */
    private Long createTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getClusterName() {
        return clusterName;
    }

    public Long getCreateTime() {
        return createTime;
    }
}
