/*
 * Abstract base for Spark jobs bound to a cluster. Subclasses implement submission, status and log
 * reads, while this class supplies the loop that waits for a job to leave the not-started,
 * starting and running states. The client comes from the cluster and is handed to BaseJob. In this
 * class, the job id stored through setJobId appears only in error messages.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.List;

/**
 * A Spark job on a cluster. The job id is set once the job is submitted.
 */
public abstract class SparkJob extends BaseJob {
    /**
     * Pause between status polls in checkJobRunningState; a job that runs for one minute costs
     * about 60 getStatus calls.
     */
    private static final long STATUS_CHECK_INTERVAL_MS = 1000L;

    private final Cluster cluster;

    private String jobId;

    public SparkJob(Cluster cluster) {
        super(cluster.getClient());
        this.cluster = cluster;
    }

    public abstract void submit() throws DLIException;

    public abstract void asyncSubmit() throws DLIException;

    public abstract SparkJobStatus getStatus() throws DLIException;

    public abstract List<String> getLog(int from, int size) throws DLIException;

    public abstract List<String> getDriverLog(int from, int size, int index) throws DLIException;

    public abstract List<String> getLogByJobId(String jobId, int from, int size) throws DLIException;

    public abstract List<String> getDriverLogByJobId(String jobId, int from, int size, int index)
        throws DLIException;

    @Override
    protected String getTransactionKeyName() {
        return "transactionId";
    }

    /**
     * Waits while the submitted job is starting or running; throws when it ends in error or dead.
     */
    protected void checkJobRunningState() throws DLIException {
        SparkJobStatus status = getStatus();
        // The loop continues only while the status is one of the three active states. Any other
        // value ends the wait, including null, because equals is called on the constant.
        while (SparkJobStatus.NOT_STARTED.equals(status) || SparkJobStatus.STARTING.equals(status)
            || SparkJobStatus.RUNNING.equals(status)) {
            try {
                Thread.sleep(STATUS_CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping the exception, so callers further up
                // can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new DLIException("Interrupted while waiting for job " + jobId, e);
            }
            status = getStatus();
        }
        // Only ERROR and DEAD throw; any other status that ends the loop returns normally.
        if (SparkJobStatus.ERROR.equals(status) || SparkJobStatus.DEAD.equals(status)) {
            throw new DLIException("Job " + jobId + " ended with status " + status.getName());
        }
    }

    protected SparkJobStatus convertSessionState(String state) {
        return SparkJobStatus.fromName(state);
    }

    public String getProjectId() {
        return client.getProjectId();
    }

    public Cluster getCluster() {
        return cluster;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
