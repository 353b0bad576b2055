package com.huawei.dli.restapi.model;

/**
 * Project of a token scope.
 */
public class Project {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
