package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The clusters of a project.
 */
public class ClusterInfos {
    private List<ClusterInfo> clusters;

    public List<ClusterInfo> getClusters() {
        return clusters;
    }
}
