/*
 * Collects the optional criteria of a job listing in one mutable object, with a getter and a
 * setter for each field. The setters store values as given and check nothing, so whatever reads
 * the filter decides how each value is used.
 */
package com.huawei.dli.sdk.common;

/**
 * Filters and page of a SQL job listing. Fields left null are not sent.
 */
public class JobFilter {
    /**
     * The job type is an enum, while the job status below is kept as plain text, so a misspelled
     * status name passes through unchecked.
     */
    private JobType jobType;

    /**
     * Start and end are boxed Longs, so "not set" (null) stays distinct from zero. Nothing checks
     * that end comes after start.
     */
    private Long start;

    private Long end;

    private String tags;

    private String queueName;

    private String owner;

    private String jobStatus;

    private String order;

    /**
     * Page size and current page are also boxed, so they stay null until set. Zero or negative
     * numbers are stored as given.
     */
    private Integer pageSize;

    private Integer currentPage;

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    /**
     * Tags as "key=value", several joined with commas.
     */
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * A JobStatus name, e.g. FINISHED.
     */
    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    /**
     * Sort order of the listing, e.g. start_time_desc.
     */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }
}
