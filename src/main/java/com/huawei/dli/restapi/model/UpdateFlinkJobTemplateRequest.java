/*
 * Holds the name, SQL body and description sent by DLIClient.updateFlinkJobTemplate, which passes
 * the template id separately as its own argument.
 */
package com.huawei.dli.restapi.model;

/**
 * New settings of a Flink job template.
 */
public class UpdateFlinkJobTemplateRequest {
    private String name;
    private String sqlBody;
    private String description;

    public void setName(String name) {
        this.name = name;
    }

    public void setSqlBody(String sqlBody) {
        this.sqlBody = sqlBody;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
