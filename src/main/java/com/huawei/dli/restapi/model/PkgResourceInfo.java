/*
 * Describes one package resource by name, type, owner and status, with getters only.
 */
package com.huawei.dli.restapi.model;

/**
 * A package resource.
 */
public class PkgResourceInfo {
    private String resourceName;
    private String resourceType;
    private String owner;
    private String status;
    /**
     * createTime is a boxed Long, so it is null when unset rather than 0, unlike the primitive
     * times of ClusterInfo and QueueInfo.
     */
    private Long createTime;

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getOwner() {
        return owner;
    }

    public String getStatus() {
        return status;
    }

    public Long getCreateTime() {
        return createTime;
    }
}
