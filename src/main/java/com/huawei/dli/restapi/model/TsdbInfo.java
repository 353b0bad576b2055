/*
 * Describes one tsdb instance by id, name and description; it is the element of the get and list
 * replies.
 */
package com.huawei.dli.restapi.model;

/**
 * A tsdb instance.
 */
public class TsdbInfo {
    private Long tsdbId;
    private String name;
    private String description;

    public Long getTsdbId() {
        return tsdbId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
