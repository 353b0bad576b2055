/*
 * Adds the template count and the templates to the inherited GlobalResponse fields.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink job templates of a listing.
 */
public class FlinkJobTemplateListResponse extends GlobalResponse {
    /**
     * Boxed, so null when absent; unboxing it to int then throws NullPointerException.
     */
    private Integer count;
    private List<FlinkJobTemplate> templates;

    public Integer getCount() {
        return count;
    }

    public List<FlinkJobTemplate> getTemplates() {
        return templates;
    }
}
