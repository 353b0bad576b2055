package com.huawei.dli.restapi.model;

/**
 * A tsdb instance to create.
 */
public class CreateTsdbReq {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
