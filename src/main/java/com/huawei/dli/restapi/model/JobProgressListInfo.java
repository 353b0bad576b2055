/*
 * Describes one stage of a SQL job: its id, name, status and how many of its tasks are done.
 */
package com.huawei.dli.restapi.model;

/**
 * Progress of one sub-job (stage) of a SQL job.
 */
public class JobProgressListInfo {
    private Integer id;
    private String name;
    private String status;
    /**
     * Both task counts are boxed, so either can be null and must be checked before any arithmetic.
     */
    private Integer numTasks;
    private Integer numCompletedTasks;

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

    public Integer getNumCompletedTasks() {
        return numCompletedTasks;
    }
}
