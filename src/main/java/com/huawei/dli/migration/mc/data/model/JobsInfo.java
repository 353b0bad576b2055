package com.huawei.dli.migration.mc.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of one table (one range of partitions). The list starts empty and mutable, since
 * callers add to it.
 */
public class JobsInfo {
    private List<JobInfo> jobInfoList = new ArrayList<>();

    public List<JobInfo> getJobInfoList() {
        return jobInfoList;
    }

    public void setJobInfoList(List<JobInfo> jobInfoList) {
        this.jobInfoList = jobInfoList;
    }
}
