package com.huawei.dli.restapi.model;

/**
 * A message about a Spark batch job.
 */
public class MessageInfo {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
