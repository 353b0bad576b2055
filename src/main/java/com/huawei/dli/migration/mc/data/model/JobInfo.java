/*
 * Holds the definition, source statistics and run outcome of one migration job, serialized field
 * by field through the @JsonProperty names. Unknown keys are ignored when a job file is read back,
 * so extra keys do not break loading. Some fields have setters but no getters. They still reach
 * the JSON because Jackson picks up annotated private fields directly. Defaults mark a fresh job:
 * no partitions ("noPart", partitioned false), no status yet (""), and zero counts.
 */
package com.huawei.dli.migration.mc.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One migration job: the SQL that copies one partition (or a whole table without partitions) and
 * its outcome. Saved as one job file, written with snake_case keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobInfo {
    /**
     * Primitive int, so it is 0 until set, and a file without "id" also reads as 0.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("database_name")
    private String dbName;

    /**
     * Write-only from Java. It is stored and serialized under "dli_database_name", but no getter
     * reads it back here.
     */
    @JsonProperty("dli_database_name")
    private String dbDliName;

    @JsonProperty("table_name")
    private String tblName;

    /**
     * Defaults to false, which agrees with the "noPart" default of partitionSpec. A partitioned
     * job must set both.
     */
    @JsonProperty("partitioned")
    private boolean partitioned;

    /**
     * PartitionSpec.toString(), e.g. ds='20240101',hr='1'; "noPart" for a table without partitions.
     */
    @JsonProperty("partition_spec")
    private String partitionSpec = "noPart";

    /**
     * Table-level statistics (record count, size, times) are repeated on every job of the same
     * table. Size and times can only be set, not read, through this class.
     */
    @JsonProperty("table_record_num")
    private long tblRecordNum;

    @JsonProperty("table_size")
    private long tblSize;

    @JsonProperty("table_create_time")
    private String tblCreateTime;

    @JsonProperty("table_last_modify_time")
    private String tblLastModifyTime;

    /**
     * Partition-level counterparts of the table statistics. They stay at 0 or null for a job whose
     * partitionSpec is "noPart".
     */
    @JsonProperty("partition_record_num")
    private long partRecordNum;

    @JsonProperty("partition_size")
    private long partSize;

    @JsonProperty("partition_create_time")
    private String partCreateTime;

    @JsonProperty("partition_last_modify_time")
    private String partLastModifyTime;

    @JsonProperty("sql")
    private String sql;

    /**
     * Serialized under "job_id" despite the field name, and null until set.
     */
    @JsonProperty("job_id")
    private String jobUId;

    /**
     * "" until the job is submitted, then the DLI job status name (FINISHED, FAILED, ...).
     */
    @JsonProperty("status")
    private String status = "";

    /**
     * A primitive long, so an unset count reads as 0, not as missing.
     */
    @JsonProperty("result_count")
    private long resultCount;

    @JsonProperty("message")
    private String message;

    /**
     * Times are kept as strings in whatever format the caller formats them. Nothing here parses
     * them.
     */
    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("update_time")
    private String updateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setDbDliName(String dbDliName) {
        this.dbDliName = dbDliName;
    }

    public String getTblName() {
        return tblName;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public void setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
    }

    public String getPartitionSpec() {
        return partitionSpec;
    }

    /**
     * Any string is accepted. Replacing "noPart" does not change the partitioned flag, which must
     * be set separately.
     */
    public void setPartitionSpec(String partitionSpec) {
        this.partitionSpec = partitionSpec;
    }

    public long getTblRecordNum() {
        return tblRecordNum;
    }

    public void setTblRecordNum(long tblRecordNum) {
        this.tblRecordNum = tblRecordNum;
    }

    public void setTblSize(long tblSize) {
        this.tblSize = tblSize;
    }

    public void setTblCreateTime(String tblCreateTime) {
        this.tblCreateTime = tblCreateTime;
    }

    public void setTblLastModifyTime(String tblLastModifyTime) {
        this.tblLastModifyTime = tblLastModifyTime;
    }

    public long getPartRecordNum() {
        return partRecordNum;
    }

    public void setPartRecordNum(long partRecordNum) {
        this.partRecordNum = partRecordNum;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public void setPartCreateTime(String partCreateTime) {
        this.partCreateTime = partCreateTime;
    }

    public void setPartLastModifyTime(String partLastModifyTime) {
        this.partLastModifyTime = partLastModifyTime;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getJobUId() {
        return jobUId;
    }

    public void setJobUId(String jobUId) {
        this.jobUId = jobUId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getResultCount() {
        return resultCount;
    }

    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
