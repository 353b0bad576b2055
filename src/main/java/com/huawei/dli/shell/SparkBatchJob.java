/*
 * Turns a parsed spark-submit command line into a SparkJobInfo, then either fetches the driver log
 * of an existing job or uploads local resources and runs a batch job until it finishes. run is the
 * only public entry. It fills sparkJobInfo from spark-defaults.conf and the options, sets the
 * upload skip mode and file list on the shared UserInfo, and branches on the logs option. In the
 * batch path, files go first to OBS and then from OBS to DLI, and each stage is polled until it is
 * done. The job is then submitted asynchronously and polled, and printJobLog reads the job field
 * afterwards to show the stderr section of the driver log.
 */
package com.huawei.dli.shell;

import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.shell.entity.UserInfo;
import com.huawei.dli.shell.util.AnalysisUtil;
import com.huawei.dli.shell.util.JudgeUtil;
import com.huawei.dli.shell.util.UploadUtil;
import com.obs.services.ObsClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run DLI realization
 *
 */
public class SparkBatchJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparkBatchJob.class);

    /**
     * Pause in milliseconds between checks of whether the OBS and DLI uploads have finished.
     */
    private static final int UPLOAD_FILE_RETRY_TIME = 1000;
    /**
     * Pause in milliseconds between job status polls.
     */
    private static final int JOB_STATUS_RETRY_TIME = 5000;
    /**
     * Number of driver log lines fetched for printJobLog; the stderr section is printed only when
     * both of its markers fall within these lines.
     */
    private static final int BATCH_LOG_SIZE = 500;
    private CommandLine cmd = null;
    private UserInfo userInfo = null;
    private SparkJobInfo sparkJobInfo = null;
    private DLIClient dliClient = null;
    /**
     * Set by both run paths; it stays null when an exception comes before the BatchJob is
     * constructed, for example during the uploads.
     */
    private BatchJob job = null;

    SparkBatchJob(UserInfo userInfo, DLIClient dliClient, CommandLine cmd) {
        this.userInfo = userInfo;
        this.cmd = cmd;
        this.dliClient = dliClient;
    }

    /**
     * Checks the user info before any upload: the project id must be 1 to 64 letters, digits or
     * underscores, and an OBS head request must find the configured bucket. Failures are thrown as
     * InterruptedException, so run only logs the message and stops.
     */
    private void validateUserInfo(UserInfo userInfo, ObsClient obsClient) throws InterruptedException {
        // check projectId compatible with url not contains
        String projectId = userInfo.getProjectId();
        // The null test must stay first so that matches is never called on null; for example
        // "proj_01" passes, while "proj-01" fails the pattern on the hyphen.
        if (projectId == null
                || !projectId.matches("^[A-Za-z0-9_]+$")
                || projectId.length() < 1
                || projectId.length() > 64) {
            throw new InterruptedException("user input validation failed, the project id is illegal.");
        }

        // check the obs bucket is exist
        if (!obsClient.headBucket(userInfo.getBucketName())) {
            throw new InterruptedException("Obs has no bucket named :" + userInfo.getBucketName());
        }
    }

    /**
     * Handles the logs option: builds a BatchJob on the cluster of the named queue and prints the
     * requested slice of an existing job's driver log, selected by the jobId, from, size and index
     * values set in buildBatchJobInfo. A DLIException from the fetch is printed to standard output
     * instead of being rethrown, but one from getCluster still reaches run.
     */
    private void runGetDriverLogsJob(UserInfo userInfo, SparkJobInfo jobInfo) throws DLIException, InterruptedException, IOException {
        LOGGER.info("Start GetDriverLogsJob");

        job = new BatchJob(dliClient.getCluster(jobInfo.getClusterName()), jobInfo);
        List<String> logs = null;
        try {
            logs = job.getDriverLogByJobId(jobInfo.getJobId(), jobInfo.getFrom(), jobInfo.getSize(), jobInfo.getIndex());
        } catch (DLIException e) {
            SparkSubmitMain.output(e.getMessage());
            return;
        }

        // An empty list joins to an empty string, so only a blank line is printed.
        String printStr = String.join("\n", logs);
        SparkSubmitMain.output(printStr);

        LOGGER.info("Finish GetDriverLogsJob");
    }

    /**
     * Unless the skip mode is SKIP_ALL, picks the files to upload, validates the user info,
     * uploads local files to OBS and waits for JudgeUtil to confirm them, then copies them into
     * DLI and waits again. It then submits the job and polls its status. SUCCESS and ERROR both
     * return normally, so run prints the log in both cases, while DEAD throws.
     */
    private void runBatchJob(UserInfo userInfo, SparkJobInfo jobInfo) throws DLIException, InterruptedException, IOException {
        LOGGER.info("Start BatchJob");

        String endPoint = userInfo.getObsEndPoint();
        String ak = userInfo.getAk();
        String sk = userInfo.getSk();

        LOGGER.info("SkipUploadResources : " + userInfo.getUploadResSkipMode().getName());
        if (!userInfo.getUploadResSkipMode().equals(UserInfo.UploadResSkipMode.SKIP_ALL)) {
            // The upload list depends on the skip mode and on the file fields of sparkJobInfo, so
            // buildBatchJobInfo must have run first.
            userInfo.setUploadFiles(UploadUtil.getUploadFiles(userInfo.getUploadResSkipMode(), sparkJobInfo));

            // check the region and project
            ObsClient obsClient;
            // Uses the same ak and sk as the DLI client, but with the OBS endpoint from the user
            // info.
            obsClient = new ObsClient(ak, sk, endPoint);
            validateUserInfo(userInfo, obsClient);

            //upload local file to obs server
            if (userInfo.getFileName() != null && userInfo.getFileName().size() > 0) {
                LOGGER.info("Start upload file to OBS");
                UploadUtil.obsUploadFile(userInfo, obsClient);
            }

            //confirming obs all file upload at finish
            boolean isObsUpload = false;
            // Polls once every UPLOAD_FILE_RETRY_TIME with no limit; dliUploadFile is called once,
            // on the first successful check, because the flag then ends the loop.
            while (!isObsUpload) {
                boolean obsJudge = JudgeUtil.obsUploadJudge(userInfo, obsClient);
                if (obsJudge) {
                    LOGGER.info("Finish upload file to OBS");
                    LOGGER.info("Start upload file to DLI");

                    //upload obs file to dli server
                    UploadUtil.dliUploadFile(userInfo, dliClient, jobInfo);

                    isObsUpload = true;
                }
                Thread.sleep(UPLOAD_FILE_RETRY_TIME);
            }

            // Closed only after the OBS stage, because validation and the OBS checks above need
            // it; the DLI stage below uses only dliClient.
            obsClient.close();

            //confirming dli all file upload at finish
            boolean isDliUpload = false;
            // Same unbounded polling, this time until JudgeUtil reports that every file has
            // reached DLI.
            while (!isDliUpload) {
                boolean dliJudge = JudgeUtil.dliUploadJudge(userInfo, dliClient);
                if (dliJudge) {
                    LOGGER.info("Finish upload file to DLI");

                    isDliUpload = true;
                }
                Thread.sleep(UPLOAD_FILE_RETRY_TIME);
            }
        }

        // Create and submit a job.
        job = new BatchJob(dliClient.getCluster(jobInfo.getClusterName()), jobInfo);

        // asyncSubmit returns before the job completes, which is why the loop below polls
        // getStatus.
        job.asyncSubmit();
        LOGGER.info("Submit BatchJob");

        // Wait for the job to finish.
        while (true) {
            SparkJobStatus jobStatus;
            jobStatus = job.getStatus();
            LOGGER.info("BatchJob Status : " + jobStatus);
            if (SparkJobStatus.SUCCESS.equals(jobStatus)) {
                LOGGER.info("BatchJob is Finished");
                break;
            }else if (SparkJobStatus.DEAD.equals(jobStatus)) {
                // DEAD is reported as an exception, so run logs it and still prints the job log.
                throw new DLIException("The session has already exited");
            }else if (SparkJobStatus.ERROR.equals(jobStatus)) {
                LOGGER.info("BatchJob is Failed");
                break;
            }
            Thread.sleep(JOB_STATUS_RETRY_TIME);
        }
    }

    private void printJobLog() {
        // if job is submitted failed, do not to print log
        if (job == null) {
            return;
        }
        List<String> logs = null;
        try {
            logs = job.getDriverLog(0, BATCH_LOG_SIZE, 0);
        } catch (DLIException e) {
            SparkSubmitMain.output(e.getMessage());
            return;
        }

        // indexOf compares with equals, so each marker must be a whole line, not part of one.
        int startLine = logs.indexOf("LogType:stderr");
        int endLine = logs.indexOf("YARN executor launch context:");
        if (startLine == -1 || endLine == -1) {
            return;
        }

        List<String> outputs = logs.subList(startLine, endLine);
        String printStr = String.join("\n", outputs);
        SparkSubmitMain.output(printStr);
    }

    /**
     * Called by main after the client is built. The -s option sets the skip mode, with "none" as
     * the default, and then the call dispatches on the logs option. DLIException,
     * InterruptedException and IOException are logged and end the run. In the batch path, the job
     * log is printed after success and after a DLIException, but not after the other two
     * exceptions.
     */
    public void run() {
        buildBatchJobInfo();
        if (cmd.hasOption('s')) {
            userInfo.setUploadResSkipMode(UserInfo.UploadResSkipMode.fromName(cmd.getOptionValue('s')));
        } else {
            userInfo.setUploadResSkipMode(UserInfo.UploadResSkipMode.fromName("none"));
        }
        userInfo.setFileName(AnalysisUtil.getFileNameList(sparkJobInfo));

        LOGGER.info("User info: " + userInfo.toString());
        LOGGER.info("Job info: " + sparkJobInfo.toJson());

        try {
            if (cmd.hasOption("logs")) {
                runGetDriverLogsJob(userInfo, sparkJobInfo);
            }else {
                runBatchJob(userInfo, sparkJobInfo);
            }

        } catch (DLIException e) {
            // Code 401 is treated as an authentication failure and gets a hint about the
            // credentials instead of the server message.
            if (e.getCode() == 401) {
                LOGGER.error("DLI Server return error,please check your userInfo:projectId,token or something!");
            }
            else {
                LOGGER.error("DLI Server return error: " + e.getMessage());
            }
            // when the command has --logs, it will return failed before print logs.
            if (!cmd.hasOption("logs")) {
                printJobLog();
            }
            return;
        } catch (InterruptedException e) {
            LOGGER.error(e.getLocalizedMessage());
            return;
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            return;
        }

        if (!cmd.hasOption("logs")) {
            printJobLog();
        }

    }

    /**
     * Fills a new sparkJobInfo. It reads spark-defaults.conf first and exits the process with 1 if
     * that fails. With logs, only the log selection options are read; otherwise the submit options
     * and positional arguments are read. Numeric options go through Integer.parseInt, so a
     * non-numeric value throws NumberFormatException out of run. The queue option applies in both
     * modes.
     */
    private void buildBatchJobInfo() {
        sparkJobInfo = new SparkJobInfo();
        Map<String, String> defaultConfs = null;
        try {
            defaultConfs = AnalysisUtil.analysisDefaultsConfInfo();
        } catch (IOException e) {
            LOGGER.error("Parse the Spark confs from spark-defaults.conf fail." + e.getMessage());
            System.exit(1);
        }

        if (cmd.hasOption("logs")) {
            if (cmd.hasOption("from")) {
                sparkJobInfo.setFrom(Integer.parseInt(cmd.getOptionValue("from")));
            }
            if (cmd.hasOption("size")) {
                sparkJobInfo.setSize(Integer.parseInt(cmd.getOptionValue("size")));
            }
            if (cmd.hasOption("index")) {
                sparkJobInfo.setIndex(Integer.parseInt(cmd.getOptionValue("index")));
            }
            if (cmd.hasOption("jobId")) {
                sparkJobInfo.setJobId(cmd.getOptionValue("jobId"));
            }

        }else {
            if (cmd.hasOption("class")) {
                sparkJobInfo.setClassName(cmd.getOptionValue("class"));
            }

            if (cmd.hasOption("name")) {
                sparkJobInfo.setName(cmd.getOptionValue("name"));
            }
            if (cmd.hasOption("jars")) {
                sparkJobInfo.setJars(AnalysisUtil.parseMultiArgs(cmd.getOptionValue("jars")));
            }
            // The conf has a higher priority than spark-defaults.conf
            if (cmd.hasOption("conf")) {
                // Each --conf carries two values split on '=', so --conf spark.a=1 yields property
                // spark.a with value 1 and replaces any default with the same key.
                Properties properties = cmd.getOptionProperties("conf");
                Set<String> names = properties.stringPropertyNames();
                for (String name : names) {
                    defaultConfs.put(name, properties.getProperty(name));
                }
            }
            if (cmd.hasOption("files")) {
                sparkJobInfo.setFiles(AnalysisUtil.parseMultiArgs(cmd.getOptionValue("files")));
            }
            if (cmd.hasOption("py-files")) {
                sparkJobInfo.setPyFiles(AnalysisUtil.parseMultiArgs(cmd.getOptionValue("py-files")));
            }
            if (cmd.hasOption("num-executors")) {
                sparkJobInfo.setNumExecutors(Integer.parseInt(cmd.getOptionValue("num-executors")));
            }

            if (cmd.hasOption("driver-cores")) {
                sparkJobInfo.setDriverCores(Integer.parseInt(cmd.getOptionValue("driver-cores")));
            }
            if (cmd.hasOption("executor-cores")) {
                sparkJobInfo.setExecutorCores(Integer.parseInt(cmd.getOptionValue("executor-cores")));
            }
            if (cmd.hasOption("driver-memory")) {
                sparkJobInfo.setDriverMemory(cmd.getOptionValue("driver-memory"));
            }
            if (cmd.hasOption("executor-memory")) {
                sparkJobInfo.setExecutorMemory(cmd.getOptionValue("executor-memory"));
            }

            // Set after the merge so the merged map is sent; in logs mode the conf is never set.
            sparkJobInfo.setConf(defaultConfs);

            // The first positional argument must be the app jar or python file; without it, help
            // is shown and the process exits with 1.
            if (cmd.getArgList().isEmpty()) {
                LOGGER.error("The command do not have <app jar | python file> to execute.");
                SparkSubmitMain.printHelp();
                System.exit(1);
            }

            // The first positional argument becomes the file and the rest become app arguments;
            // for example, [app.jar, in, out] gives file app.jar and args [in, out].
            sparkJobInfo.setFile(cmd.getArgList().get(0));
            List<String> cmdArgs = cmd.getArgList();
            cmdArgs.subList(0, 1).clear();
            sparkJobInfo.setArgs(cmdArgs.toArray(new String[cmdArgs.size()]));
        }
        if (cmd.hasOption("queue")) {
            sparkJobInfo.setClusterName(cmd.getOptionValue("queue"));
        }
    }
}
