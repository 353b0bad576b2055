/*
 * Submits a Spark batch job through the REST API and then reads its state and logs using the job
 * id returned at submission. asyncSubmit refuses a job that already has an id, and refuses a
 * SparkJobInfo whose cluster name differs from the bound Cluster's name. Otherwise it serializes
 * the info with toJsonObj and stores the returned session id. submit runs asyncSubmit and then the
 * inherited running-state check. Both log methods go through getBatchLog, which fetches only when
 * the status is neither STARTING nor RUNNING, and every ApiException is rewrapped as a
 * DLIException carrying its message, code and response body.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.SessionInfo;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.List;

public class BatchJob extends SparkJob {
    /**
     * Request description that is sent as JSON on submission; its cluster name must equal the
     * bound cluster's name exactly.
     */
    private SparkJobInfo jobInfo;
    public BatchJob(Cluster cluster, SparkJobInfo sparkJobInfo) {
        super(cluster);
        this.jobInfo = sparkJobInfo;
    }

    @Override
    public void submit() throws DLIException {
        this.asyncSubmit();
        // asyncSubmit must run first because it sets the job id that the inherited check works
        // with.
        super.checkJobRunningState();
    }

    @Override
    public void asyncSubmit() throws DLIException {
        // The job id is set only after createBatch returns, so a non-null id means an earlier
        // submission succeeded.
        if (getJobId() != null) {
            throw new DLIException("Job had been submitted, don't submit repeatedly");
        }

        // Uses equals, so the match is case-sensitive: "Cluster1" against "cluster1" is rejected
        // here, even though DLIClient.getCluster ignores case.
        if (!this.getCluster().getClusterName().equals(jobInfo.getCluster_name())) {
            throw new DLIException("Input 2 cluster name, please check");
        }

        try {
            Object reqJson = jobInfo.toJsonObj();
            SessionInfo sessionInfo = client.getRestApi().createBatch(this.getProjectId(), reqJson,
                    client.getAuthToken(), null);
            // If createBatch throws, this line is skipped and the id stays null, so the same
            // object can be submitted again.
            this.setJobId(sessionInfo.getId());
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public SparkJobStatus getStatus() throws DLIException {
        try {
            SessionState state = client.getRestApi().getBatchState(this.getProjectId(), getJobId(), client.getAuthToken());
            return convertSessionState(state.getState());
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public List<String> getLog(int from, int size) throws DLIException {
        // Passing a null type and index 0 asks for the general batch log rather than a driver log.
        return getBatchLog(from, size, null, 0);
    }

    @Override
    public List<String> getDriverLog(int from, int size, int index) throws DLIException {
        return getBatchLog(from, size, "driver", index);
    }

    private List<String> getBatchLog(int from, int size, String type, int index) throws DLIException {
        // Each getStatus call is a separate REST request, and the second one runs only when the
        // first did not return STARTING.
        if (!getStatus().equals(SparkJobStatus.STARTING) && !getStatus().equals(SparkJobStatus.RUNNING)) {
            try {
                SessionLog sessionLog =  client.getRestApi().getBatchLog(this.getProjectId(), getJobId(), client.getAuthToken(), from, size, type, index);
                return sessionLog.getLog();
            } catch (ApiException e) {
                throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
            }
        } else {
            throw new DLIException("Job is running, can't get log");
        }
    }
}
