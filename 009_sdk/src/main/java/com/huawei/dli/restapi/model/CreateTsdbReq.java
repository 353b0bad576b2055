package com.huawei.dli.restapi.model;

/**
 * A tsdb instance to create.
 */
public class CreateTsdbReq {
    private String name;
    private String description;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
