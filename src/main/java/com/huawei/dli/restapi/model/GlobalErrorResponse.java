package com.huawei.dli.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed call. Named explicitly: it is also read with a plain Gson.
 */
public class GlobalErrorResponse {
    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("error_msg")
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
