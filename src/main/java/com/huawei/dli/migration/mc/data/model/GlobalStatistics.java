/*
 * Holds run-wide totals that Jackson maps to and from JSON with snake_case keys. Table and job
 * counts sit beside their failed counterparts, and a list of failure message strings goes with
 * them. Unknown JSON keys are ignored on read, so extra fields in a saved file do not stop it from
 * loading. Start and update times are kept as plain strings and are never parsed here.
 */
package com.huawei.dli.migration.mc.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalStatistics {

    @JsonProperty("total_tables")
    private int totalTables;

    @JsonProperty("total_partition_tables")
    private int totalPartTables;

    @JsonProperty("total_jobs")
    private int totalJobs;

    @JsonProperty("failed_tables")
    private int failedTables;

    @JsonProperty("failed_jobs")
    private int failedJobs;

    /**
     * Starts as an empty list so a fresh object serializes "failed_jobs_message" as an empty
     * array; the setter can replace it with any list, null included.
     */
    @JsonProperty("failed_jobs_message")
    private List<String> failedJobsMsg = new ArrayList<>();

    /**
     * Kept as text in whatever format the caller supplies.
     */
    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("update_time")
    private String updateTime;

    public int getTotalTables() {
        return totalTables;
    }

    public void setTotalTables(int totalTables) {
        this.totalTables = totalTables;
    }

    public int getTotalPartTables() {
        return totalPartTables;
    }

    public void setTotalPartTables(int totalPartTables) {
        this.totalPartTables = totalPartTables;
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    public void setTotalJobs(int totalJobs) {
        this.totalJobs = totalJobs;
    }

    public int getFailedTables() {
        return failedTables;
    }

    public void setFailedTables(int failedTables) {
        this.failedTables = failedTables;
    }

    public int getFailedJobs() {
        return failedJobs;
    }

    public void setFailedJobs(int failedJobs) {
        this.failedJobs = failedJobs;
    }

    public List<String> getFailedJobsMsg() {
        return failedJobsMsg;
    }

    public void setFailedJobsMsg(List<String> failedJobsMsg) {
        this.failedJobsMsg = failedJobsMsg;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
