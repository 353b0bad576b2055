/*
 * Holds a package resource's name and, when built from PkgResourceInfo, its type, owner, status
 * and creation time. The name-only constructor leaves those four fields null, and the info
 * constructor delegates to it before filling them in.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.model.PkgResourceInfo;

/**
 * A package resource (jar, pyFile, file...). After an asynchronous upload only its name is known.
 */
public class PackageResource {
    private final String resourceName;

    private String resourceType;

    private String owner;

    private String status;

    /**
     * Boxed Long, so it is null for a resource made from its name alone.
     */
    private Long createTime;

    public PackageResource(String resourceName) {
        this.resourceName = resourceName;
    }

    public PackageResource(PkgResourceInfo info) {
        this(info.getResourceName());
        this.resourceType = info.getResourceType();
        this.owner = info.getOwner();
        this.status = info.getStatus();
        this.createTime = info.getCreateTime();
    }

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
