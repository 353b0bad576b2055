/*
 * Copies the five progress fields of a REST JobProgressListInfo into final fields, giving a
 * read-only snapshot of one stage.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.JobProgressListInfo;

/**
 * Progress of one sub-job (stage) of a SQL job.
 */
public class JobProgressInfo {
    private final Integer id;

    private final String name;

    private final String status;

    private final Integer numTasks;

    private final Integer numCompletedTasks;

    /**
     * The argument must not be null. Each value is copied as it is, so a null field in the REST
     * model stays null here.
     */
    public JobProgressInfo(JobProgressListInfo info) {
        this.id = info.getId();
        this.name = info.getName();
        this.status = info.getStatus();
        this.numTasks = info.getNumTasks();
        this.numCompletedTasks = info.getNumCompletedTasks();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Integer getNumTasks() {
        return numTasks;
    }

    /**
     * Read with getNumTasks, for example 3 of 12 tasks done. Neither count is checked against the
     * other.
     */
    public Integer getNumCompletedTasks() {
        return numCompletedTasks;
    }
}
