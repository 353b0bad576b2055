/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

@Getter
public class ExportSqlJobResultRequest {
    private String jobId;
    private ExportSqlJobResultRequestBody body;

    public ExportSqlJobResultRequest withJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public ExportSqlJobResultRequest withBody(ExportSqlJobResultRequestBody body) {
        this.body = body;
        return this;
    }
}
