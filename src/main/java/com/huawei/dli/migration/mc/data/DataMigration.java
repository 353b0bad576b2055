/*
 * Command-line entry point that migrates tables from an ODPS project to DLI and can later inspect
 * or repeat that work. main parses options against ArgsOptions and builds the output root under
 * the base path. It then either runs a migration or, when extendOp is given, one of three
 * follow-up operations. A migration resolves the tables, then for each one builds or reloads
 * per-job JSON files in a folder per table (and per partition range), submits unfinished jobs to a
 * fixed thread pool, waits on a latch, and writes a statistics.json beside the job files. After
 * all tables, a timestamped global statistics file is written to the output root; the follow-up
 * operations read these files back, and rerunModify feeds saved ranges into the same per-table
 * path.
 */
package com.huawei.dli.migration.mc.data;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.huawei.dli.migration.mc.data.model.ExtendOp;
import com.huawei.dli.migration.mc.data.model.GlobalStatistics;
import com.huawei.dli.migration.mc.data.model.JobInfo;
import com.huawei.dli.migration.mc.data.model.JobsInfo;
import com.huawei.dli.migration.mc.data.model.Statistics;
import com.huawei.dli.migration.mc.data.model.TableInfo;
import com.huawei.dli.migration.mc.data.util.DliUtils;
import com.huawei.dli.migration.mc.data.util.OdpsUtils;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.DateUtils;
import com.huawei.dli.migration.mc.util.FileUtils;
import com.huawei.dli.migration.mc.util.PathUtils;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMigration {
    private static final Logger logger = LoggerFactory.getLogger(DataMigration.class);

    private static final Options OPTIONS = ArgsOptions.get();

    /**
     * Loaded once at class load and shared by every step, including each RunSqlTask; here it
     * supplies forkJoinPoolSize, mcOutputPath, threadNum and timeoutSec.
     */
    private static final ClientConfig CONF = new ClientConfig("client.properties");

    public static void main(String[] args) {
        // -1 is the default and means unset. The common-pool parallelism property is read when the
        // common ForkJoinPool is first used, so it is set here before the parallel stream in
        // submitJobs runs. It is only ever raised: with 8 cores a value of 16 is applied, while 4
        // is ignored.
        int forkJoinPoolSize = Integer.parseInt(CONF.getValue("forkJoinPoolSize", "-1"));
        int availableCores = Runtime.getRuntime().availableProcessors();
        if (forkJoinPoolSize != -1 && forkJoinPoolSize > availableCores) {
            logger.info("set JVM global ForkJoinPool size to {}", forkJoinPoolSize);
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", String.valueOf(forkJoinPoolSize));
        }

        CommandLine cmd;
        try {
            logger.debug("input args: [ {} ]", String.join(", ", args));
            cmd = initArgs(args);
        } catch (ParseException e) {
            logger.error("parse command failed", e);
            printHelp();
            return;
        }
        // Help is checked only after a successful parse; an unknown option together with --help
        // still ends in help, but through the ParseException branch.
        if (cmd.hasOption('h')) {
            printHelp();
            return;
        }

        String currPath;
        try {
            // Every job file, per-table statistics file and global statistics file lives under
            // this data folder below the configured output path.
            currPath = FileUtils.getBasePath() + File.separator + CONF.getValue("mcOutputPath") + File.separator
                    + "data";
        } catch (IOException e) {
            logger.error("get jobs info out path failed", e);
            return;
        }
        logger.info("the jobs info out path: {}", currPath);

        // Any extendOp value routes away from migration, so options such as force have no effect
        // in that mode.
        if (cmd.hasOption("extendOp")) {
            migrationCheck(cmd, currPath);
        } else {
            dataMigration(cmd, currPath);
        }
    }

    /**
     * Throws ParseException for an unknown option or a missing value; no required-option check
     * happens here.
     */
    static CommandLine initArgs(String[] args) throws ParseException {
        CommandLineParser cmdParser = new DefaultParser();
        return cmdParser.parse(OPTIONS, args);
    }

    private static void printHelp() {
        new HelpFormatter().printHelp(110, "mc-datamigration [options]", "options:", OPTIONS,
                "For details, see https://support.taldenex.com/dli/index.html", false);
    }

    /**
     * Turns the options into table metadata, then handles the tables one after another on the
     * calling thread; parallel work only happens inside submitJobs. dbName is required and exactly
     * one of tblNames or tblNamePrefix must be present, otherwise help is printed and nothing
     * runs.
     */
    private static void dataMigration(CommandLine cmd, String currPath) {
        String dbName;
        String dbDliName = null;
        String tblNames;
        String startPartSpec = null;
        String endPartSpec = null;
        if (cmd.hasOption("dbName")) {
            dbName = cmd.getOptionValue("dbName");
            if (cmd.hasOption("dbDliName")) {
                dbDliName = cmd.getOptionValue("dbDliName");
            }
        } else {
            printHelp();
            return;
        }
        Odps odps = OdpsUtils.getOdps(CONF, dbName);

        List<TableInfo> tblInfoList;
        if (cmd.hasOption("tblNames") && cmd.hasOption("tblNamePrefix")) {
            printHelp();
            return;
        } else if (cmd.hasOption("tblNames")) {
            tblNames = cmd.getOptionValue("tblNames");
            tblInfoList = OdpsUtils.getTablesInfoByNames(odps, tblNames);
            // Partition bounds are honoured only when the names resolve to exactly one table; for
            // several tables, or for a prefix, they stay null and every partition is considered.
            if (tblInfoList.size() == 1) {
                if (cmd.hasOption("startPartitionSpec")) {
                    startPartSpec = cmd.getOptionValue("startPartitionSpec");
                }
                if (cmd.hasOption("endPartitionSpec")) {
                    endPartSpec = cmd.getOptionValue("endPartitionSpec");
                }
            }
        } else if (cmd.hasOption("tblNamePrefix")) {
            String tblNamePrefix = cmd.getOptionValue("tblNamePrefix");
            tblInfoList = OdpsUtils.getTablesInfoByNamePrefix(odps, tblNamePrefix);
        } else {
            printHelp();
            return;
        }

        // A missing force option means false, as does any text other than true.
        boolean force = Boolean.parseBoolean(cmd.getOptionValue("force", "false"));

        // One IOException or OdpsException from any table ends the loop, so later tables are
        // skipped and no global statistics file is written for the run.
        try {
            GlobalStatistics globalStat = new GlobalStatistics();
            globalStat.setStartTime(DateUtils.formatCurrDate());
            List<Statistics> tblStatList = new ArrayList<>();

            for (TableInfo tblInfo : tblInfoList) {
                singleTableHandler(odps, currPath, dbDliName, tblInfo, startPartSpec, endPartSpec, tblStatList, force);
            }

            globalStat.setUpdateTime(DateUtils.formatCurrDate());
            saveGlobalStatistics(globalStat, tblStatList, currPath);
        } catch (IOException | OdpsException e) {
            logger.error("cause exception while doing data migration, please check", e);
        }
    }

    /**
     * Shared by a normal migration and by rerunModify. The steps run in a fixed order: partition
     * filtering updates tblInfo before the job folder is chosen from it, job files exist before
     * submission, and statistics are gathered only after submitJobs has waited for the latch. The
     * stat is added to tblStatList before its file is written.
     */
    private static void singleTableHandler(Odps odps, String currPath, String dbDliName, TableInfo tblInfo,
            String startPartSpec, String endPartSpec, List<Statistics> tblStatList, boolean force) throws IOException,
            OdpsException {
        logger.info("dbName: {}, dbDliName: {}, tblName: {}, startPartitionSpec: {}, endPartitionSpec: {}",
                tblInfo.getDbName(), dbDliName, tblInfo.getTblName(), startPartSpec, endPartSpec);

        // filter matched partitions if user input start or end partition spec
        OdpsUtils.updateMatchedPartInfo(odps, tblInfo, startPartSpec, endPartSpec, currPath);

        // init table statistics
        Statistics stat = new Statistics();
        stat.setDbName(tblInfo.getDbName());
        stat.setTblName(tblInfo.getTblName());
        stat.setStartTime(DateUtils.formatCurrDate());

        String jobsInfoPath;
        // A table counts as partitioned when the filtering step left full partition info. Missing
        // bounds are recorded as the placeholders first and last, which rerunModify turns back
        // into null; with only an end spec given, the folder name is the escaped first, an
        // underscore, then the escaped end spec.
        if (tblInfo.getFullPartInfo() != null) {
            String start = startPartSpec == null ? "first" : startPartSpec;
            String end = endPartSpec == null ? "last" : endPartSpec;
            jobsInfoPath = currPath + File.separator + tblInfo.getDbName() + File.separator
                    + tblInfo.getTblName() + File.separator
                    + String.format("%s_%s", PathUtils.escapePathName(start), PathUtils.escapePathName(end));
            stat.setPartitioned(true);
            stat.setStartPartSpec(start);
            stat.setEndPartSpec(end);
        } else {
            // A non-partitioned table uses the table folder itself as its job folder, and its stat
            // records no range.
            jobsInfoPath = currPath + File.separator + tblInfo.getDbName() + File.separator + tblInfo.getTblName();
        }

        // init and get jobs info
        JobsInfo jobsInfo = initJobsInfo(jobsInfoPath, dbDliName, tblInfo, force);

        // init DLI sdk client
        DLIClient dliClient = DliUtils.getClient(CONF);

        // submit job with thread pool
        submitJobs(Integer.parseInt(CONF.getValue("threadNum")), stat, dliClient, jobsInfo, jobsInfoPath,
                Long.parseLong(CONF.getValue("timeoutSec")));

        stat.setUpdateTime(DateUtils.formatCurrDate());
        tblStatList.add(stat);

        // do statistics and save info to local file
        saveStatistics(stat, jobsInfo, jobsInfoPath);
    }

    /**
     * Returns the job list for one table folder. With a null listing or with force, jobs are
     * generated fresh and each is written to its own file. Otherwise the saved files are parsed
     * back and then passed to updateJobsInfo along with the current table info.
     */
    static JobsInfo initJobsInfo(String jobsInfoPath, String dbDliName, TableInfo tblInfo, boolean force)
            throws IOException {
        JobsInfo jobsInfo = new JobsInfo();
        File[] jobInfoFiles = FileUtils.listFiles(jobsInfoPath, null);
        if (jobInfoFiles == null || force) {
            logger.info("{}.{} jobs info file not exists or force running, generate it", tblInfo.getDbName(),
                    tblInfo.getTblName());

            DliUtils.genJobInfo(dbDliName, tblInfo, jobsInfo);
            for (JobInfo jobInfo : jobsInfo.getJobInfoList()) {
                // The id is zero-padded to six digits, so id 7 gives 000007, then an underscore
                // and the escaped partition spec. This makes the name sort in the read branch
                // return jobs in id order for ids below one million, and submitJobs rebuilds the
                // same name for each task.
                String jobFilePath = jobsInfoPath + File.separator
                        + String.format("%06d_%s.json", jobInfo.getId(), PathUtils.escapePathName(
                        jobInfo.getPartitionSpec()));
                FileUtils.writeToFile(JsonUtils.objToJson(jobInfo), jobFilePath);
            }
        } else {
            List<JobInfo> jobInfoList = new ArrayList<>();
            logger.info("{}.{} jobs info file already exists, read from file", tblInfo.getDbName(),
                    tblInfo.getTblName());
            // Sorting by name restores job order instead of relying on the order of the directory
            // listing.
            Arrays.sort(jobInfoFiles, Comparator.comparing(File::getName));
            for (File jobInfoFile : jobInfoFiles) {
                // The per-table statistics file shares this folder but has a different shape, so
                // it is not parsed as a job.
                if (jobInfoFile.getName().equals("statistics.json")) {
                    continue;
                }
                JobInfo jobInfo = JsonUtils.jsonToObject(FileUtils.readFromFile(jobInfoFile.getCanonicalPath()),
                        JobInfo.class);
                jobInfoList.add(jobInfo);
            }
            jobsInfo.setJobInfoList(jobInfoList);
            DliUtils.updateJobsInfo(dbDliName, tblInfo, jobsInfo);
        }
        return jobsInfo;
    }

    private static void submitJobs(int threadNum, Statistics stat, DLIClient dliClient, JobsInfo jobsInfo,
            String jobsInfoPath, long timeoutSec) {
        // A new pool is created for each table and shut down only after the latch wait, so the
        // next table starts with a fresh pool.
        ExecutorService exec = Executors.newFixedThreadPool(threadNum);

        // only jobs that are not finished yet are submitted
        List<JobInfo> unSubmitJobs = jobsInfo
                .getJobInfoList()
                .stream()
                .parallel()
                .filter(jobInfo -> !DliUtils.isJobFinished(jobInfo.getStatus()))
                .collect(Collectors.toList());
        // totalJobs counts only the jobs submitted in this run. Jobs already finished earlier are
        // left out here but still appear in the per-status tally of saveStatistics. Collecting
        // from the parallel stream keeps the list order.
        stat.setTotalJobs(unSubmitJobs.size());
        // One count per submitted job, and the same latch goes to every task. With nothing to
        // submit it starts at zero and the await below returns at once.
        final CountDownLatch cdl = new CountDownLatch(unSubmitJobs.size());
        logger.info("there are {} job to be submit", unSubmitJobs.size());
        unSubmitJobs.forEach(jobInfo -> {
            String jobFilePath = jobsInfoPath + File.separator
                    + String.format("%06d_%s.json", jobInfo.getId(), PathUtils.escapePathName(jobInfo.getPartitionSpec()));
            // The task receives the JobInfo instance held in jobsInfo itself, so saveStatistics
            // later reads that same object. Its file path uses the same pattern as initJobsInfo.
            RunSqlTask task = new RunSqlTask(CONF, dliClient, jobInfo, timeoutSec, jobFilePath, cdl);
            exec.submit(task);
        });
        try {
            // If interrupted, the wait ends early and the pool is still shut down, so statistics
            // may be taken while tasks are still running.
            cdl.await();
        } catch (InterruptedException e) {
            logger.error("cause interrupted while waiting job finished");
        }
        logger.info("all jobs done, shutdown thread pool");
        exec.shutdown();
    }

    /**
     * Adds every job of the table, whether finished earlier or now, into stat: a count per status,
     * the list of failed jobs, and input and output record totals. Input uses the partition record
     * number for partitioned jobs and the table record number otherwise; output sums each job's
     * result count. Two partitioned jobs with 40 and 60 records and results of 40 and 58 give
     * input 100 and output 98.
     */
    static void saveStatistics(Statistics stat, JobsInfo jobsInfo, String jobsInfoPath) {
        // do statistics
        jobsInfo.getJobInfoList().forEach(jobInfo -> {
            int count = stat.getResultStat().getOrDefault(jobInfo.getStatus(), 0) + 1;
            stat.getResultStat().put(jobInfo.getStatus(), count);
            if (DliUtils.isJobFailed(jobInfo.getStatus())) {
                stat.getFailedJobsInfo().add(jobInfo);
            }
            if (jobInfo.isPartitioned()) {
                stat.setInputRecordCount(stat.getInputRecordCount() + jobInfo.getPartRecordNum());
            } else {
                stat.setInputRecordCount(stat.getInputRecordCount() + jobInfo.getTblRecordNum());
            }
            stat.setOutputRecordCount(stat.getOutputRecordCount() + jobInfo.getResultCount());
        });
        logger.info("database: {}, table: {}, total jobs: {}, failed jobs: {}", stat.getDbName(), stat.getTblName(),
                stat.getTotalJobs(), stat.getFailedJobsInfo().size());

        try {
            // The file sits among the job files, which is why readers of that folder skip or
            // select it by name. A write failure is only logged, and the stat already in
            // tblStatList still feeds the global file.
            FileUtils.writeToFile(JsonUtils.objToJson(stat), jobsInfoPath + File.separator + "statistics.json");
        } catch (IOException e) {
            logger.error("write statistics info to file failed");
        }
    }

    /**
     * Folds the per-table stats into globalStat and writes it. A table counts as failed when its
     * input and output totals differ or it has any failed job: input 100, output 98 and no failed
     * jobs adds one failed table and zero failed jobs. Only failed tables add messages, one per
     * failed job.
     */
    static void saveGlobalStatistics(GlobalStatistics globalStat, List<Statistics> tblStatList, String currPath) {
        tblStatList.forEach(stat -> {
            globalStat.setTotalTables(globalStat.getTotalTables() + 1);

            if (stat.isPartitioned()) {
                globalStat.setTotalPartTables(globalStat.getTotalPartTables() + 1);
            }
            globalStat.setTotalJobs(globalStat.getTotalJobs() + stat.getTotalJobs());

            if (stat.getInputRecordCount() != stat.getOutputRecordCount() || !stat.getFailedJobsInfo().isEmpty()) {
                globalStat.setFailedTables(globalStat.getFailedTables() + 1);
                globalStat.setFailedJobs(globalStat.getFailedJobs() + stat.getFailedJobsInfo().size());
                globalStat.getFailedJobsMsg().addAll(stat
                        .getFailedJobsInfo()
                        .stream()
                        .map(jobInfo -> {
                            // Given relative to the output root, with the range stored in the
                            // statistics escaped as in the folder name.
                            String tblStatPath = jobInfo.getDbName() + File.separator + jobInfo.getTblName();
                            if (jobInfo.isPartitioned()) {
                                tblStatPath = jobInfo.getDbName() + File.separator + jobInfo.getTblName()
                                        + File.separator + PathUtils.escapePathName(stat.getStartPartSpec()) + "_"
                                        + PathUtils.escapePathName(stat.getEndPartSpec());
                            }
                            return String.format(
                                    "database: %s, table: %s, partitionSpec: %s failed, please check statistics.json under %s, some message: %s",
                                    jobInfo.getDbName(), jobInfo.getTblName(), jobInfo.getPartitionSpec(),
                                    tblStatPath, jobInfo.getMessage());
                        }).collect(Collectors.toList()));
            }
        });
        logger.info(
                "this time migration from {} to {}, total tables: {}, failed tables: {}, total jobs: {}, failed jobs: {}",
                globalStat.getStartTime(), globalStat.getUpdateTime(), globalStat.getTotalTables(),
                globalStat.getFailedTables(), globalStat.getTotalJobs(), globalStat.getFailedJobs());

        try {
            // The file name comes from the current time with spaces and colons replaced by
            // underscores, which gives a usable file name; checkResult later finds these files by
            // name pattern.
            FileUtils.writeToFile(JsonUtils.objToJson(globalStat), currPath + File.separator + String.format(
                    "%s_statistics.json", DateUtils.formatCurrDate().replaceAll(" ", "_").replaceAll(":", "_")));
        } catch (IOException e) {
            logger.error("write global statistics info to file failed");
        }
    }

    /**
     * dbName, dbDliName and tblNames are used only by the two modify operations. tblNames defaults
     * to an empty string, which they treat as no table filter.
     */
    private static void migrationCheck(CommandLine cmd, String currPath) {
        ExtendOp extOp = ExtendOp.fromName(cmd.getOptionValue("extendOp"));
        String dbName = cmd.getOptionValue("dbName", (String) null);
        String dbDliName = cmd.getOptionValue("dbDliName", (String) null);
        String tblNames = cmd.getOptionValue("tblNames", "");
        switch (extOp) {
            case CHECK_RESULT:
                checkResult(currPath);
                break;
            case CHECK_MODIFY:
                checkModify(currPath, dbName, tblNames);
                break;
            case RERUN_MODIFY:
                rerunModify(currPath, dbName, dbDliName, tblNames);
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation: " + extOp.getName());
        }
    }

    private static void checkResult(String currPath) {
        // A global file that cannot be read is logged and skipped, so the remaining files are
        // still reported one by one.
        File[] globalStatFiles = FileUtils.listFiles(currPath, "[\\d-_]+statistics.json");
        if (globalStatFiles != null) {
            for (File globalStatFile : globalStatFiles) {
                try {
                    GlobalStatistics globalStat = JsonUtils.jsonToObject(
                            FileUtils.readFromFile(globalStatFile.getCanonicalPath()), GlobalStatistics.class);
                    if (globalStat.getFailedTables() != 0) {
                        logger.info("the data migration from {} to {} failed tables: {}, failed jobs: {}, details:",
                                globalStat.getStartTime(), globalStat.getUpdateTime(), globalStat.getFailedTables(),
                                globalStat.getFailedJobs());
                        globalStat.getFailedJobsMsg().forEach(failedJobMsg -> logger.info("\t{}", failedJobMsg));
                    } else {
                        logger.info("the data migration from {} to {} all are successful.", globalStat.getStartTime(),
                                globalStat.getUpdateTime());
                    }
                } catch (IOException e) {
                    logger.error("reading global statistics file cause exception, skip it", e);
                }
            }
        } else {
            logger.warn("missing global statistics files, maybe you didn't do data migration before, pleas check.");
        }
    }

    /**
     * Narrows the scan to the output root, one database folder, or one table folder; a table name
     * is ignored when dbName is absent. Each job file below is read again, and if the ODPS table
     * or partition changed after the job's recorded start time, its job info is refreshed from
     * ODPS and rewritten in place.
     */
    static void checkModify(String currPath, String dbName, String tblNames) {
        String checkPath = currPath;
        if (dbName != null && !dbName.isEmpty()) {
            checkPath = currPath + File.separator + dbName;
            if (tblNames != null && !tblNames.isEmpty()) {
                // Only one table is allowed because the name is appended directly as a path
                // segment; tbl1,tbl2 throws before any file is read.
                if (tblNames.split(",").length > 1) {
                    throw new IllegalArgumentException("Only can set 1 table name for checkout modify");
                }
                checkPath += File.separator + tblNames;
            }
        }
        File currFile = new File(checkPath);
        if (currFile.exists()) {
            List<String> updatedJobs = new ArrayList<>();
            List<File> leafFiles = FileUtils.listLeafFiles(currFile, null);
            leafFiles
                    .stream()
                    .filter(file -> !file.getName().endsWith("statistics.json"))
                    .forEach(file -> {
                        // Failures are caught per file, so an unreadable job file or a bad start
                        // time skips only that job.
                        try {
                            JobInfo jobInfo = JsonUtils.jsonToObject(
                                    FileUtils.readFromFile(file.getCanonicalPath()), JobInfo.class);
                            Date lastAccessDate = DateUtils.parseDate(jobInfo.getStartTime());
                            // A client is built for each job file from that job's own database, so
                            // a scan of the whole root can cover several databases.
                            Odps odps = OdpsUtils.getOdps(CONF, jobInfo.getDbName());

                            if (OdpsUtils.isUpdated(odps, jobInfo.getTblName(), jobInfo.getPartitionSpec(),
                                    lastAccessDate)) {
                                OdpsUtils.updateJobInfo(odps, jobInfo);
                                FileUtils.writeToFile(JsonUtils.objToJson(jobInfo), file.getCanonicalPath());
                                updatedJobs.add(String.format("database: %s, table: %s, partitionSpec: %s",
                                        jobInfo.getDbName(), jobInfo.getTblName(), jobInfo.getPartitionSpec()));
                            }
                        } catch (IOException | java.text.ParseException e) {
                            logger.error("get job info failed, skip it", e);
                        }
                    });
            logger.info("there are {} table or partition have updated, details:", updatedJobs.size());
            updatedJobs.forEach(str -> logger.info("\t{}", str));
        } else {
            logger.warn("the jobs info out path dose not exists, please check");
        }
    }

    /**
     * Narrows the path as checkModify does. Each statistics.json found is turned back into a table
     * and range and run again through singleTableHandler with force off, so saved job files are
     * reloaded and only jobs not yet finished are submitted. A new global statistics file then
     * covers just these tables.
     */
    static void rerunModify(String currPath, String dbName, String dbDliName, String tblNames) {
        String rerunPath = currPath;
        if (dbName != null && !dbName.isEmpty()) {
            rerunPath = currPath + File.separator + dbName;
            if (tblNames != null && !tblNames.isEmpty()) {
                if (tblNames.split(",").length > 1) {
                    throw new IllegalArgumentException("Only can set 1 table name for checkout modify");
                }
                rerunPath += File.separator + tblNames;
            }
        }
        File currFile = new File(rerunPath);
        if (currFile.exists()) {
            GlobalStatistics globalStat = new GlobalStatistics();
            globalStat.setStartTime(DateUtils.formatCurrDate());
            List<Statistics> tblStatList = new ArrayList<>();
            List<File> statFiles = FileUtils.listLeafFiles(currFile, "statistics.json");

            for (File statFile : statFiles) {
                try {
                    Statistics stat = JsonUtils.jsonToObject(FileUtils.readFromFile(statFile.getCanonicalPath()),
                            Statistics.class);
                    Odps odps = OdpsUtils.getOdps(CONF, stat.getDbName());
                    // Table info is fetched fresh by the name stored in the stat, using the
                    // database stored there rather than the command-line dbName.
                    TableInfo tblInfo = OdpsUtils.getTblInfoByName(odps, stat.getTblName());
                    String startPartSpec = stat.getStartPartSpec();
                    // Undoes the placeholders that singleTableHandler stores for missing bounds,
                    // so the range and folder name match the first run. A saved first_last stays
                    // first_last instead of becoming a range that starts at a partition literally
                    // named first.
                    if (startPartSpec != null && startPartSpec.equals("first")) {
                        startPartSpec = null;
                    }
                    String endPartSpec = stat.getEndPartSpec();
                    if (endPartSpec != null && endPartSpec.equals("last")) {
                        endPartSpec = null;
                    }
                    // Passes currPath rather than rerunPath because singleTableHandler builds the
                    // database and table folders itself. dbDliName comes from this command line,
                    // since it is not stored in the stat.
                    singleTableHandler(odps, currPath, dbDliName, tblInfo, startPartSpec, endPartSpec, tblStatList,
                            false);
                } catch (IOException | OdpsException e) {
                    // A failure for one table skips only that table; unlike dataMigration, the
                    // remaining tables still run and the global file is still written.
                    logger.error("get statistics failed, skip it", e);
                }
            }
            globalStat.setUpdateTime(DateUtils.formatCurrDate());
            saveGlobalStatistics(globalStat, tblStatList, currPath);
        } else {
            logger.warn("the jobs info out path dose not exists, please check");
        }
    }
}
