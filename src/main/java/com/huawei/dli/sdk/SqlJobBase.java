package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobStatus;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.function.ApiSupplier;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.SchemaUtils;
import com.huawei.dli.sdk.util.ApiTemplate;
import com.huawei.dli.sdk.util.ObsProxy;
import com.huawei.dli.sdk.util.V3ClientUtils;
import com.obs.services.ObsClient;
import com.taldenex.sdk.dli.v1.DliClient;
import com.taldenex.sdk.dli.v1.model.ShowSqlJobStatusRequest;
import com.taldenex.sdk.dli.v1.model.ShowSqlJobStatusResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the v3 SQL jobs: submits through the DLI v3 client, waits for the job and keeps the
 * result path, count and schema its status reports.
 */
public abstract class SqlJobBase {
    private static final String TRANSACTION_KEY_NAME = "dli.sql.job.transaction.id";
    private static final long CHECK_INTERVAL_MS = 500L;
    private static final long JOB_TIMEOUT_MS = TimeUnit.HOURS.toMillis(6);

    protected final DLIInfo dliInfo;
    protected String jobId;
    protected String queueName;
    protected List<Column> resultSchema;
    protected String resultPath;
    protected long resultCount;
    protected String jobMessage;

    private JobStatus jobStatus;
    private DliClient v3DliClient;
    private ObsProxy obsProxy;
    private List<Map<String, Object>> conf;
    private String transactionId;

    public SqlJobBase(DLIInfo dliInfo) {
        this.dliInfo = dliInfo;
        this.queueName = dliInfo.getQueueName();
    }

    /**
     * Clears what an earlier run of this job left; subclasses then send their request.
     */
    public void asyncSubmit() throws DLIException {
        this.jobId = null;
        this.jobStatus = null;
        this.jobMessage = null;
        this.resultSchema = null;
        this.resultPath = null;
        this.resultCount = 0;
    }

    /**
     * Submits and waits until the job has finished; a failed or cancelled job throws.
     */
    public void submit() throws DLIException {
        asyncSubmit();
        cycleCheckJob(jobId);
    }

    /**
     * Polls the job until it finishes. FAILED and CANCELLED throw with the service message, and so
     * does a job still running after the timeout.
     */
    protected void cycleCheckJob(String checkJobId) throws DLIException {
        long deadline = System.currentTimeMillis() + JOB_TIMEOUT_MS;
        while (true) {
            ShowSqlJobStatusResponse resp = showJobStatus(checkJobId);
            JobStatus status = JobStatus.fromName(resp.getStatus());
            if (status == JobStatus.FINISHED) {
                return;
            }
            if (status == JobStatus.FAILED || status == JobStatus.CANCELLED) {
                throw new DLIException("Job " + checkJobId + " " + status.getName() + ", reason: " + resp.getMessage());
            }
            if (System.currentTimeMillis() > deadline) {
                throw new DLIException("Job " + checkJobId + " not finished in " + JOB_TIMEOUT_MS + "ms");
            }
            ApiTemplate.trySleep(CHECK_INTERVAL_MS);
        }
    }

    /**
     * Asks the service for the status of a job. For this job's own id, the status, result path,
     * count and schema are kept.
     */
    private ShowSqlJobStatusResponse showJobStatus(String checkJobId) throws DLIException {
        String exceptionMsg = "Failed to get job status by id: " + checkJobId;
        ShowSqlJobStatusResponse resp = reliableInvokeApi(
                () -> getV3DliClient().showSqlJobStatusInvoker(new ShowSqlJobStatusRequest().withJobId(checkJobId)),
                exceptionMsg);
        ApiTemplate.handleResponse(resp.getIsSuccess(), () -> null, exceptionMsg + ", reason: " + resp.getMessage());
        if (checkJobId.equals(this.jobId)) {
            this.jobStatus = JobStatus.fromName(resp.getStatus());
            this.jobMessage = resp.getMessage();
            this.resultPath = StringUtils.isNotEmpty(resp.getResultPath()) ? resp.getResultPath() : null;
            this.resultCount = resp.getResultCount() == null ? 0 : resp.getResultCount();
            this.resultSchema = StringUtils.isNotEmpty(resp.getDetail())
                    ? SchemaUtils.getSchemaFromJson(resp.getDetail()) : null;
        }
        return resp;
    }

    /**
     * With retry on in DLIInfo, server errors are tried up to getRetryTimes() times,
     * getRetryIntervals() seconds apart; otherwise the call is made once.
     */
    protected <T, R> R reliableInvokeApi(ApiSupplier<T, R> apiCall, String exceptionMsg) throws DLIException {
        if (dliInfo.isUseRetry()) {
            return ApiTemplate.invokeApiWithRetry(apiCall, exceptionMsg, dliInfo.getRetryTimes(),
                    TimeUnit.SECONDS.toMillis(dliInfo.getRetryIntervals()));
        }
        return ApiTemplate.invokeApi(apiCall, exceptionMsg);
    }

    /**
     * The status last read; a job not yet finished is asked again.
     */
    public JobStatus getJobStatus() throws DLIException {
        if (jobId == null) {
            throw new DLIException("Job is not submitted");
        }
        if (!isTerminated(jobStatus)) {
            showJobStatus(jobId);
        }
        return jobStatus;
    }

    public boolean isFinishedStatus(JobStatus status) {
        return status == JobStatus.FINISHED;
    }

    private static boolean isTerminated(JobStatus status) {
        return status == JobStatus.FINISHED || status == JobStatus.FAILED || status == JobStatus.CANCELLED;
    }

    public synchronized DliClient getV3DliClient() {
        if (v3DliClient == null) {
            v3DliClient = V3ClientUtils.getDliClient(dliInfo);
        }
        return v3DliClient;
    }

    public synchronized void setV3DliClient(DliClient v3DliClient) {
        this.v3DliClient = v3DliClient;
    }

    /**
     * OBS client for DLIInfo's OBS endpoint and keys, made on first use.
     */
    protected synchronized ObsProxy getObsProxy() {
        if (obsProxy == null) {
            obsProxy = new ObsProxy(new ObsClient(dliInfo.getAccessKey(), dliInfo.getSecretKey(), dliInfo.getObsEndpoint()));
        }
        return obsProxy;
    }

    public List<Map<String, Object>> getConf() {
        return conf;
    }

    public void setConf(List<Map<String, Object>> conf) {
        this.conf = conf;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionKeyName() {
        return TRANSACTION_KEY_NAME;
    }

    public String getJobId() {
        return jobId;
    }

    public List<Column> getResultSchema() {
        return resultSchema;
    }

    public long getResultCount() {
        return resultCount;
    }

    /**
     * The message of the status last read, such as the reason a job failed.
     */
    public String getJobMessage() {
        return jobMessage;
    }
}
