/*
 * Holds one DLI cluster's attributes, fixed at construction and exposed through getters, with the
 * client used to reach the REST API. deleteCluster removes the cluster by name, and an
 * ApiException from that call is logged and rethrown as a DLIException with its message, code and
 * response body.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.sdk.exception.DLIException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {
    private static final Logger LOGGER = LoggerFactory.getLogger(Cluster.class);
    private String clusterName;
    private String owner;
    private int cuCount;
    private String description;
    private long createTime;
    private String status;
    /**
     * Supplies the REST API, project id and auth token for deleteCluster; BatchJob compares
     * against this cluster's name.
     */
    private DLIClient client;

    public Cluster(String clusterName, String owner, int cuCount, String description, long createTime, String status, DLIClient client) {
        this.clusterName = clusterName;
        this.owner = owner;
        this.cuCount = cuCount;
        this.description = description;
        this.createTime = createTime;
        this.status = status;
        this.client = client;
    }

    /**
     * Only the service-side cluster is deleted; this object's fields keep their values.
     */
    public void deleteCluster() throws DLIException {
        try {
            client.getRestApi().deleteCluster(client.getProjectId(), clusterName, client.getAuthToken());
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public String toString() {
        // The client is left out of the text.
        return "Cluster{" +
                "clusterName='" + clusterName + '\'' +
                ", owner='" + owner + '\'' +
                ", cuCount='" + cuCount +
                ", description='" + description + '\'' +
                ", createTime=" + createTime +
                ", status='" + status + '\'' +
                '}';
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getOwner() {
        return owner;
    }

    public int getCuCount() {
        return cuCount;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getStatus() {
        return status;
    }

    public DLIClient getClient() {
        return client;
    }
}
