/*
 * Carries the name, size and description of a new cluster; it has setters only, so nothing here
 * reads them back.
 */
package com.huawei.dli.restapi.model;

/**
 * A cluster to create.
 */
public class CreateClusterRequest {
    private String clusterName;
    /**
     * Primitive int: if setCuCount is never called the field holds 0.
     */
    private int cuCount;
    private String description;

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setCuCount(int cuCount) {
        this.cuCount = cuCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
