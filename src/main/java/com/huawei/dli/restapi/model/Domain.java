package com.huawei.dli.restapi.model;

/**
 * Domain (account) of a user.
 */
public class Domain {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
