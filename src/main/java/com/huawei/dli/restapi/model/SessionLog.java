package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Lines of a Spark batch job log.
 */
public class SessionLog {
    private List<String> log;

    public List<String> getLog() {
        return log;
    }
}
