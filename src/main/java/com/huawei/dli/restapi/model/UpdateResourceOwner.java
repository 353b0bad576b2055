package com.huawei.dli.restapi.model;

/**
 * A new owner for a resource group, or for one resource of a group.
 */
public class UpdateResourceOwner {
    private String groupName;
    private String resourceName;
    private String newOwner;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setNewOwner(String newOwner) {
        this.newOwner = newOwner;
    }
}
