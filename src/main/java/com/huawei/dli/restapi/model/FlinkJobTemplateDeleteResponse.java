package com.huawei.dli.restapi.model;

/**
 * Reply of a template deletion.
 */
public class FlinkJobTemplateDeleteResponse extends GlobalResponse {
    private Long templateId;

    public Long getTemplateId() {
        return templateId;
    }
}
