package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * One page of SQL jobs.
 */
public class JobListResult extends GlobalResponse {
    private List<JobListInfo> jobs;

    public List<JobListInfo> getJobs() {
        return jobs;
    }
}
