package com.huawei.dli.restapi.model;

/**
 * Reply of a call that only reports success and a message.
 */
public class GlobalResponse {
    private Boolean isSuccess;
    private String message;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public String getMessage() {
        return message;
    }
}
