/*
 * Lists the resource names and resources an upload registered and whether it ran asynchronously;
 * isAsync is boxed, so null when unset.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Names of the resources an upload registered.
 */
public class ResourceMsg {
    private List<String> resourceNames;
    private List<String> resources;
    private Boolean isAsync;

    public List<String> getResourceNames() {
        return resourceNames;
    }

    public List<String> getResources() {
        return resources;
    }

    public Boolean getIsAsync() {
        return isAsync;
    }
}
