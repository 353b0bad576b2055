/*
 * Body for DLIClient.updateTsdb; the tsdb id and project id are passed beside it, not held here.
 */
package com.huawei.dli.restapi.model;

/**
 * New settings of a tsdb instance.
 */
public class UpdateTsdbReq {
    private String name;
    private String description;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
