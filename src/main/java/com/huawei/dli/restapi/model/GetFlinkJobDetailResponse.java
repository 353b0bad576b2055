/*
 * Wraps one FlinkJobInfo with the inherited success flag and message.
 */
package com.huawei.dli.restapi.model;

/**
 * One Flink job.
 */
public class GetFlinkJobDetailResponse extends GlobalResponse {
    private FlinkJobInfo jobDetail;

    public FlinkJobInfo getJobDetail() {
        return jobDetail;
    }
}
