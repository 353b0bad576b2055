/*
 * Carries a Flink SQL job's new name, queue and SQL body; DLIClient.updateFlinkSqlJob sends it
 * along with the job id given separately.
 */
package com.huawei.dli.restapi.model;

/**
 * New settings of a Flink SQL job.
 */
public class UpdateFlinkSqlJobRequest {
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
