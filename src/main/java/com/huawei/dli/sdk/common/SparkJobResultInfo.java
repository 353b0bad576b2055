/*
 * Read-only view of one listed Spark job, copied from a REST SessionInfo at construction. Only the
 * state is converted, into a SparkJobStatus. The other values are kept as received.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.SessionInfo;

/**
 * A Spark batch job of a listing.
 */
public class SparkJobResultInfo {
    private final String jobId;

    private final String name;

    private final SparkJobStatus status;

    private final String clusterName;

    /**
     * Copied unchanged as a boxed Long, so it may be null. Its unit is whatever SessionInfo
     * reports.
     */
    private final Long createTime;

    public SparkJobResultInfo(SessionInfo sessionInfo) {
        this.jobId = sessionInfo.getId();
        this.name = sessionInfo.getName();
        // A missing state becomes UNKNOWN instead of reaching fromName. Any non-null state text is
        // left to fromName to map.
        this.status = sessionInfo.getState() == null ? SparkJobStatus.UNKNOWN
            : SparkJobStatus.fromName(sessionInfo.getState());
        this.clusterName = sessionInfo.getClusterName();
        this.createTime = sessionInfo.getCreateTime();
    }

    public String getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public SparkJobStatus getStatus() {
        return status;
    }

    public String getClusterName() {
        return clusterName;
    }

    public Long getCreateTime() {
        return createTime;
    }
}
