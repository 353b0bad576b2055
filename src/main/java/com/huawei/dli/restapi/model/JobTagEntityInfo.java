package com.huawei.dli.restapi.model;

/**
 * One key/value tag of a job.
 */
public class JobTagEntityInfo {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
