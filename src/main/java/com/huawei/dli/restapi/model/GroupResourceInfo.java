/*
 * Names one resource group, its owner and the names of its resources, all exposed through getters
 * only.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * A group of package resources.
 */
public class GroupResourceInfo {
    private String groupName;
    private String owner;
    private List<String> resources;

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getResources() {
        return resources;
    }
}
