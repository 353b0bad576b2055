/*
 * Describes one Flink job template, the element of both the template creation and template listing
 * replies; every field is read-only here.
 */
package com.huawei.dli.restapi.model;

/**
 * A Flink job template.
 */
public class FlinkJobTemplate {
    private Long templateId;
    private String name;
    private String description;

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
