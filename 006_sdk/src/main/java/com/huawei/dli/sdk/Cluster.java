/*
 * Holds a fixed snapshot of one cluster's properties, as reported by the REST API, together with
 * the DLIClient that was used to list it. The fields are set once in the constructor and never
 * updated. deleteCluster sends the delete request with that client's project id and auth token and
 * rewraps any ApiException as a DLIException.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.sdk.exception.DLIException;

public class Cluster {
    /**
     * Cluster Name
     */
    private String clusterName;

    /**
     * Owner
     */
    private String owner;

    /**
     * CU count
     */
    private int cuCount;

    /**
     * description
     */
    private String description;

    /**
     * create time
     */
    private long createTime;

    /**
     * status
     */
    private String status;

    /**
     * client
     */
    private DLIClient client;

    /**
     * Performs no validation. The stored client decides which project and token deleteCluster
     * later uses.
     */
    public Cluster(String clusterName, String owner, int cuCount, String description,
                   long createTime, String status, DLIClient client) {
        this.clusterName = clusterName;
        this.owner = owner;
        this.cuCount = cuCount;
        this.description = description;
        this.createTime = createTime;
        this.status = status;
        this.client = client;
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

    public void deleteCluster() throws DLIException {
        try {
            // No field is changed after the delete, so status still shows the value from when the
            // cluster was listed.
            client.getRestApi().deleteCluster(this.client.getProjectId(), clusterName, client.getAuthToken());
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public String toString() {
        // Example output: Cluster{clusterName='c1', owner='u1', cuCount='16, description='d',
        // createTime=0, status='RUNNING'}; createTime is printed as a raw number.
        final StringBuilder sb = new StringBuilder("Cluster{");
        sb.append("clusterName='").append(clusterName).append('\'');
        sb.append(", owner='").append(owner).append('\'');
        sb.append(", cuCount='").append(cuCount);
        sb.append(", description='").append(description).append('\'');
        sb.append(", createTime=").append(createTime);
        sb.append(", status='").append(status).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
