/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

@Getter
public class PreviewSqlJobResultRequest {
    private String jobId;
    private String queueName;

    public PreviewSqlJobResultRequest withJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public PreviewSqlJobResultRequest withQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }
}
