/*
 * Read-only view of a resource group built from the GroupResourceInfo model, copying its name,
 * owner and resource list at construction.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.model.GroupResourceInfo;

import java.util.List;

/**
 * A group of package resources.
 */
public class GroupResource {
    private final String groupName;

    private final String owner;

    private final List<String> resources;

    public GroupResource(GroupResourceInfo info) {
        this.groupName = info.getGroupName();
        this.owner = info.getOwner();
        // The list reference is stored as returned, with no copy, so changes to it show through
        // getResources.
        this.resources = info.getResources();
    }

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
