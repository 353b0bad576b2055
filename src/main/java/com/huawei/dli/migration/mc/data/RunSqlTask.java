/*
 * Runs one SQL job for a single JobInfo and records how it ended. It submits a new job when the
 * stored status is empty, failed or cancelled; otherwise it goes back to polling the job id
 * already stored. It writes the JobInfo as JSON to jobFilePath once the id is known and again
 * after polling stops. Polling runs every three seconds until the status is terminal or timeoutSec
 * passes. The shared latch is counted down in finally on every path, including errors.
 */
package com.huawei.dli.migration.mc.data;

import com.huawei.dli.migration.mc.data.model.JobInfo;
import com.huawei.dli.migration.mc.data.util.DliUtils;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.DateUtils;
import com.huawei.dli.migration.mc.util.FileUtils;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.Queue;
import com.huawei.dli.sdk.common.JobStatus;
import com.huawei.dli.sdk.common.utils.JsonUtils;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunSqlTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RunSqlTask.class);

    /**
     * Pause between status polls, so a wait of timeoutSec seconds makes about timeoutSec / 3
     * polls.
     */
    private static final long CHECK_INTERVAL_MS = 3000L;

    private final ClientConfig conf;

    private final DLIClient dliClient;

    private final JobInfo jobInfo;

    /**
     * Polling limit, compared against whole elapsed seconds after truncating division.
     */
    private final long timeoutSec;

    private final String jobFilePath;

    /**
     * Released once per run in finally, so a thread waiting on it is not blocked by a failed or
     * stuck task.
     */
    private final CountDownLatch cdl;

    /**
     * Spark settings sent with the SQL; filled only on the submit path.
     */
    private final Map<String, Object> confMap = new HashMap<>();

    public RunSqlTask(ClientConfig conf,
                      DLIClient dliClient,
                      JobInfo jobInfo,
                      long timeoutSec,
                      String jobFilePath,
                      CountDownLatch cdl) {
        this.conf = conf;
        this.dliClient = dliClient;
        this.jobInfo = jobInfo;
        this.timeoutSec = timeoutSec;
        this.jobFilePath = jobFilePath;
        this.cdl = cdl;
    }

    @Override
    public void run() {
        try {
            Queue queue = dliClient.getQueue(conf.getValue("queueName"));

            String jobId;
            // submit the job if it is new, failed or cancelled
            if (jobInfo.getStatus().isEmpty()
                    || jobInfo.getStatus().equals(JobStatus.FAILED.getName())
                    || jobInfo.getStatus().equals(JobStatus.CANCELLED.getName())) {
                // Falls back to "100000" when the config has no recordsPerTask value.
                confMap.put("spark.sql.datasource.odps.recordsPerTask",
                        conf.getValue("recordsPerTask", "100000"));
                jobId = DliUtils.asyncSubmitSqlJob(queue, jobInfo.getSql(), confMap);

                // Stored before the first file write so that the write records which job id to
                // poll.
                jobInfo.setJobUId(jobId);
                jobInfo.setStartTime(DateUtils.formatCurrDate());

                logger.info("jobId: {} is submitting for database: {}, table: {}, partitionSpec: {}",
                        jobId, jobInfo.getDbName(), jobInfo.getTblName(), jobInfo.getPartitionSpec());
            } else {
                jobId = jobInfo.getJobUId();
                logger.info("jobId: {} is already submit, check it's status", jobId);
            }

            // Written before the possibly long wait so the job id is saved even if the wait is cut
            // short.
            FileUtils.writeToFile(JsonUtils.objToJson(jobInfo), jobFilePath);

            // wait for job finished
            long startTime = System.currentTimeMillis();
            // The first poll happens before the loop so that every status, including the first, is
            // logged before it is checked.
            String status = DliUtils.getSqlJobStatus(dliClient, jobId);
            while (true) {
                logger.info("jobId: {} status is {}", jobId, status);
                if (DliUtils.isJobTerminateStatus(status)) {
                    break;
                }

                final long endTime = System.currentTimeMillis();
                // Example: with timeoutSec 60, the loop stops at the first check after 61000 ms,
                // because 60999 / 1000 = 60 is not greater than 60.
                if ((endTime - startTime) / 1_000L > timeoutSec) {
                    logger.error("time out for waiting job finished");
                    break;
                }

                Thread.sleep(CHECK_INTERVAL_MS);
                status = DliUtils.getSqlJobStatus(dliClient, jobId);
            }
            // After a timeout this is the last non-terminal status seen, so the saved record shows
            // the job as still in progress.
            jobInfo.setStatus(status);

            // The finished and failed checks are separate; the result count is fetched only for a
            // finished job.
            if (DliUtils.isJobFinished(status)) {
                final long outputRecords = DliUtils.getSqlJobResultCount(dliClient, jobId);
                logger.info("jobId: {} is finished with output count: {}", jobId, outputRecords);
                jobInfo.setResultCount(outputRecords);
            }

            if (DliUtils.isJobFailed(status)) {
                final String failedReason = DliUtils.getSqlJobFailedReason(dliClient, jobId);
                logger.info("jobId: {} is failed, details: {}", jobId, failedReason);
                jobInfo.setMessage(failedReason);
            }

            jobInfo.setUpdateTime(DateUtils.formatCurrDate());
            FileUtils.writeToFile(JsonUtils.objToJson(jobInfo), jobFilePath);
        } catch (DLIException dliError) {
            logger.error("submit sql to dli failed", dliError);
        } catch (IOException ioError) {
            logger.error("convert job info to json string or write to file failed", ioError);
        } catch (InterruptedException interruptError) {
            logger.error("waiting job finished cause interrupted exception", interruptError);
        } catch (Exception e) {
            logger.info("unexpected error", e);
        } finally {
            cdl.countDown();
        }
    }
}
