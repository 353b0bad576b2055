/*
 * Holds the name and SQL body of a new Flink job template; unset fields stay null.
 */
package com.huawei.dli.restapi.model;

/**
 * A Flink job template to create.
 */
public class CreateFlinkJobTemplateRequest {
    private String name;
    private String sqlBody;

    public void setName(String name) {
        this.name = name;
    }

    public void setSqlBody(String sqlBody) {
        this.sqlBody = sqlBody;
    }
}
