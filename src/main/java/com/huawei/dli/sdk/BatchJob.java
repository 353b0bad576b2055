/*
 * Submits a Spark batch job for one cluster through the DLI REST API, then reads its state,
 * fetches its logs or deletes it, all using the job id kept in the SparkJob base. asyncSubmit
 * sends the job info once and stores the returned id; submit does that and then calls the base
 * class's running-state check. Every ApiException from the REST calls is logged and rethrown as a
 * DLIException with its message, code and response body. Log reads are refused while the job is
 * starting or running, and deletion returns a message without calling the API when the job is
 * already in an error, dead or success state.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.MessageInfo;
import com.huawei.dli.restapi.model.SessionInfo;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchJob extends SparkJob {
    /**
     * Describes the job to submit; its cluster name must equal that of the cluster this job was
     * built with.
     */
    private SparkJobInfo jobInfo;
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchJob.class);


    public BatchJob(Cluster cluster, SparkJobInfo jobInfo) {
        super(cluster);
        this.jobInfo = jobInfo;
    }

    @Override
    public void submit() throws DLIException {
        this.asyncSubmit();
        super.checkJobRunningState();

        LOGGER.info("Job submit synchronous, jobId: " + this.getJobId());
    }

    @Override
    public void asyncSubmit() throws DLIException {
        // A stored id means this object has already submitted, so a second submit is refused
        // before any REST call.
        if (this.getJobId() != null) {
            LOGGER.error("Job had been submitted, don't submit repeatedly");
            throw new DLIException("Job had been submitted, don't submit repeatedly");
        }

        // Compared with equals on the job info's name, so names differing only in case are
        // refused.
        if (!this.getCluster().getClusterName().equals(jobInfo.getClusterName())) {
            LOGGER.error("Input 2 cluster name, please check");
            throw new DLIException("Input 2 cluster name, please check");
        }

        try {
            Object reqJson = jobInfo.toJsonObj();

            SessionInfo resp = client.getRestApi().createBatch(getProjectId(), reqJson, client.getAuthToken(), null);
            // The returned id is what getStatus, the log methods and delBatch use afterwards.
            setJobId(resp.getId());

            LOGGER.info("Job submit asynchronous, jobId: " + resp.getId());
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public SparkJobStatus getStatus() throws DLIException {
        try {
            SessionState state = client.getRestApi().getBatchState(getProjectId(), this.getJobId(), client.getAuthToken());
            // The REST session state is mapped to SparkJobStatus by the base class's
            // convertSessionState.
            return convertSessionState(state.getState());
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    @Override
    public List<String> getLog(int from, int size) throws DLIException {
        // A null type asks for the general batch log; the driver variants pass "driver" with an
        // index.
        return getBatchLog(from, size, null, 0);
    }

    @Override
    public List<String> getLogByJobId(String jobId ,int from, int size) throws DLIException {
        // Replaces the stored job id, so later calls on this object address that job too.
        this.setJobId(jobId);
        return getBatchLog(from, size, null, 0);
    }

    @Override
    public List<String> getDriverLogByJobId(String jobId ,int from, int size, int index) throws DLIException {
        this.setJobId(jobId);
        return getBatchLog(from, size, "driver", index);
    }

    @Override
    public List<String> getDriverLog(int from, int size, int index) throws DLIException {
        return getBatchLog(from, size, "driver", index);
    }

    private List<String> getBatchLog(int from, int size, String type, int index) throws DLIException {
        // The state is read through getStatus, a REST call, before the log is requested.
        if (this.getStatus().equals(SparkJobStatus.STARTING) || this.getStatus().equals(SparkJobStatus.RUNNING)) {
            LOGGER.error("Job is running, can't get log");
            throw new DLIException("Job is running, can't get log");
        }
        try {
            SessionLog sessionLog = client.getRestApi().getBatchLog(getProjectId(), this.getJobId(),
                    client.getAuthToken(), from, size, type, index);
            return sessionLog.getLog();
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public MessageInfo delBatch() throws DLIException {
        // Uses the id stored by submit or by a log call given a job id.
        String batchId = getJobId();
        return delBatch(batchId);
    }

    public MessageInfo delBatch(String batchId) throws DLIException {
        try {
            // A null or empty id is rejected before any REST call.
            if (batchId == null || batchId.equals("")) {
                LOGGER.error("No batchJob in progress, delete failed");
                throw new DLIException("No batchJob in progress, delete failed");
            }
            MessageInfo msg = new MessageInfo();
            SparkJobStatus status = convertSessionState(
                client.getRestApi().getBatchState(getProjectId(), batchId, client.getAuthToken()).getState());
            // Jobs in these end states are not sent to the delete API; the caller gets a message
            // instead.
            if (status.equals(SparkJobStatus.ERROR) || status.equals(SparkJobStatus.DEAD) || status.equals(SparkJobStatus.SUCCESS)) {
                LOGGER.info("batchJob's SparkJobStatus can't be deleted");
                msg.setMsg("batchJob's SparkJobStatus can't be deleted");
                return msg;
            }
            LOGGER.info("batchJob delete succeed, batchId: " + batchId);
            return client.getRestApi().delBatch(getProjectId(), batchId, client.getAuthToken());
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }


}
