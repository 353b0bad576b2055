package com.huawei.dli.restapi.model;

/**
 * Reply of a Flink job template creation.
 */
public class FlinkJobTemplateCreateResponse extends GlobalResponse {
    private FlinkJobTemplate template;

    public FlinkJobTemplate getTemplate() {
        return template;
    }
}
