/*
 * Holds the name, target queue and SQL body of a new Flink SQL job; the class has setters only and
 * unset fields stay null.
 */
package com.huawei.dli.restapi.model;

/**
 * A Flink SQL job to create.
 */
public class SubmitFlinkSqlJobRequest {
    private String name;
    private String queueName;
    private String sqlBody;

    public void setName(String name) {
        this.name = name;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setSqlBody(String sqlBody) {
        this.sqlBody = sqlBody;
    }
}
