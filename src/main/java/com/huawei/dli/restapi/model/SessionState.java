package com.huawei.dli.restapi.model;

/**
 * State of a Spark batch job.
 */
public class SessionState {
    private String id;
    private String state;

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
