/*
 * Holds the state of one table for JSON output: its name, whether it is partitioned, the first and
 * last partition specs, the job count, and the input and output record totals. Jackson maps each
 * field to a snake_case key, and unknown keys are skipped when reading. Failed jobs are embedded
 * as whole JobInfo objects, so their serialized form follows JobInfo's own mapping. Both
 * collections start empty, so a new instance writes empty containers instead of null.
 */
package com.huawei.dli.migration.mc.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Statistics {
    @JsonProperty("database_name")
    private String dbName;

    @JsonProperty("table_name")
    private String tblName;

    /**
     * The JSON key is "partitioned"; the field name's "is" prefix does not appear in the output.
     */
    @JsonProperty("partitioned")
    private boolean isPartitioned;

    /**
     * Free-form partition spec text; it is not checked against endPartSpec.
     */
    @JsonProperty("start_partition_spec")
    private String startPartSpec;

    @JsonProperty("end_partition_spec")
    private String endPartSpec;

    @JsonProperty("total_jobs")
    private int totalJobs;

    /**
     * Counts keyed by string; the keys come from the caller and are not restricted here.
     */
    @JsonProperty("result_statistics")
    private Map<String, Integer> resultStat = new HashMap<>();

    /**
     * Full JobInfo copies of failed jobs, so each entry carries its own id, status and message.
     */
    @JsonProperty("failed_jobs_info")
    private List<JobInfo> failedJobsInfo = new ArrayList<>();

    /**
     * Kept as long because record totals can exceed the int range used for job counts.
     */
    @JsonProperty("input_record_count")
    private long inputRecordCount;

    @JsonProperty("output_record_count")
    private long outputRecordCount;

    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("update_time")
    private String updateTime;

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTblName() {
        return tblName;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public boolean isPartitioned() {
        return isPartitioned;
    }

    public void setPartitioned(boolean partitioned) {
        isPartitioned = partitioned;
    }

    public String getStartPartSpec() {
        return startPartSpec;
    }

    public void setStartPartSpec(String startPartSpec) {
        this.startPartSpec = startPartSpec;
    }

    public String getEndPartSpec() {
        return endPartSpec;
    }

    public void setEndPartSpec(String endPartSpec) {
        this.endPartSpec = endPartSpec;
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    public void setTotalJobs(int totalJobs) {
        this.totalJobs = totalJobs;
    }

    public Map<String, Integer> getResultStat() {
        return resultStat;
    }

    public void setResultStat(Map<String, Integer> resultStat) {
        this.resultStat = resultStat;
    }

    public List<JobInfo> getFailedJobsInfo() {
        return failedJobsInfo;
    }

    public void setFailedJobsInfo(List<JobInfo> failedJobsInfo) {
        this.failedJobsInfo = failedJobsInfo;
    }

    public long getInputRecordCount() {
        return inputRecordCount;
    }

    public void setInputRecordCount(long inputRecordCount) {
        this.inputRecordCount = inputRecordCount;
    }

    public long getOutputRecordCount() {
        return outputRecordCount;
    }

    public void setOutputRecordCount(long outputRecordCount) {
        this.outputRecordCount = outputRecordCount;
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
