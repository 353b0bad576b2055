package com.huawei.dli.restapi.model;

/**
 * An action on a queue: restart, scale_out or scale_in.
 */
public class QueueActionRequest {
    private String action;
    private Integer cuCount;

    public void setAction(String action) {
        this.action = action;
    }

    public void setCuCount(Integer cuCount) {
        this.cuCount = cuCount;
    }
}
