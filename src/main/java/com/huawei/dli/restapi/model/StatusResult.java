package com.huawei.dli.restapi.model;

/**
 * Status of one SQL job.
 */
public class StatusResult extends JobListInfo {
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
        return isSuccess;
    }
}
