/*
 * Holds a SQL statement, the database it runs in and a list of configuration strings; fields left
 * unset stay null.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * A SQL statement to submit or check.
 */
public class SQLJobRequest {
    private String sql;
    private String currentdb;
    private List<String> conf;

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setCurrentdb(String currentdb) {
        this.currentdb = currentdb;
    }

    public void setConf(List<String> conf) {
        this.conf = conf;
    }
}
