/*
 * Builds the INSERT OVERWRITE jobs that copy a table, or each matched partition of it, from the
 * source database read as mc_<db> into DLI. It also wraps the DLI SDK calls used to submit those
 * jobs and check on them. genJobInfo makes the first set of jobs, and updateJobsInfo later appends
 * jobs only for matched partitions that no existing job covers yet. Every JobInfo takes its id
 * from one counter shared across the process. The status helpers work on the status name string
 * that getSqlJobStatus returns.
 */
package com.huawei.dli.migration.mc.data.util;

import com.aliyun.odps.PartitionSpec;
import com.huawei.dli.migration.mc.data.model.JobInfo;
import com.huawei.dli.migration.mc.data.model.JobsInfo;
import com.huawei.dli.migration.mc.data.model.PartitionInfo;
import com.huawei.dli.migration.mc.data.model.TableInfo;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.DateUtils;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.Queue;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobResultInfo;
import com.huawei.dli.sdk.common.JobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliUtils {
    private static final Logger logger = LoggerFactory.getLogger(DliUtils.class);

    /**
     * Job ids start at 1 in each process. incrementAndGet keeps them unique even when jobs are
     * built on parallel stream threads.
     */
    private static final AtomicInteger ATOMIC_INT = new AtomicInteger(0);

    /**
     * A null full partition list marks an unpartitioned table; for a partitioned one,
     * getMatchedPartInfo must already be filled, as OdpsUtils.updateMatchedPartInfo does. Jobs are
     * appended to the existing list, never replacing it.
     */
    public static void genJobInfo(String dbDliName, TableInfo tblInfo, JobsInfo jobsInfo) {
        if (tblInfo.getFullPartInfo() == null) {
            JobInfo jobInfo = genNoPartTblJobInfo(dbDliName, tblInfo);
            jobsInfo.getJobInfoList().add(jobInfo);
        } else {
            List<PartitionInfo> matchedPartInfoList = tblInfo.getMatchedPartInfo();
            logger.info("matched partition spec size: " + matchedPartInfoList.size());
            // collect keeps the order of the matched list, and addAll runs once on the calling
            // thread. Because ids are drawn concurrently, id order need not follow list order.
            jobsInfo.getJobInfoList().addAll(matchedPartInfoList.stream().parallel()
                    .map(partInfo -> genPartTblJobInfo(dbDliName, tblInfo, partInfo)).collect(Collectors.toList()));
        }
    }

    private static JobInfo genNoPartTblJobInfo(String dbDliName, TableInfo tblInfo) {
        // The target database defaults to the source database name, and a non-empty dbDliName
        // overrides it. The source is always read from mc_ plus the source database name.
        String targetDb = tblInfo.getDbName();
        if (dbDliName != null && !dbDliName.isEmpty()) {
            targetDb = dbDliName;
        }
        // Example: db sales, table orders, columns "id, amt", dbDliName null gives INSERT
        // OVERWRITE TABLE sales.orders SELECT id, amt FROM mc_sales.orders.
        String sql = String.format("INSERT OVERWRITE TABLE %s.%s SELECT %s FROM mc_%s.%s",
                targetDb, tblInfo.getTblName(), tblInfo.getColNames(), tblInfo.getDbName(), tblInfo.getTblName());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(ATOMIC_INT.incrementAndGet());
        jobInfo.setDbName(tblInfo.getDbName());
        // Stores dbDliName exactly as passed, which may be null or empty, not the resolved
        // targetDb.
        jobInfo.setDbDliName(dbDliName);
        jobInfo.setTblName(tblInfo.getTblName());
        jobInfo.setPartitioned(false);
        jobInfo.setTblRecordNum(tblInfo.getRecordNum());
        jobInfo.setTblSize(tblInfo.getSize());
        jobInfo.setTblCreateTime(DateUtils.formatDate(tblInfo.getCreateTime()));
        jobInfo.setTblLastModifyTime(DateUtils.formatDate(tblInfo.getLastModifyTime()));
        jobInfo.setSql(sql);
        return jobInfo;
    }

    private static JobInfo genPartTblJobInfo(String dbDliName, TableInfo tblInfo, PartitionInfo partInfo) {
        String targetDb = tblInfo.getDbName();
        if (dbDliName != null && !dbDliName.isEmpty()) {
            targetDb = dbDliName;
        }
        // The same spec is rendered twice: comma-joined for the PARTITION clause and AND-joined
        // for the WHERE filter on the source. Example: dt of type STRING and hr of type INT give
        // PARTITION(dt='20200101', hr=3) and WHERE dt='20200101' AND hr=3.
        String insertPartSpec = partSpecToStr(tblInfo.getPartMetaMap(), partInfo.getPartitionSpec(), ", ");
        String whereClause = partSpecToStr(tblInfo.getPartMetaMap(), partInfo.getPartitionSpec(), " AND ");
        String sql = String.format("INSERT OVERWRITE TABLE %s.%s PARTITION(%s) SELECT %s FROM mc_%s.%s "
                        + "WHERE %s",
                targetDb, tblInfo.getTblName(), insertPartSpec, tblInfo.getColNames(), tblInfo.getDbName(),
                tblInfo.getTblName(), whereClause);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(ATOMIC_INT.incrementAndGet());
        jobInfo.setDbName(tblInfo.getDbName());
        jobInfo.setDbDliName(dbDliName);
        jobInfo.setTblName(tblInfo.getTblName());
        jobInfo.setPartitioned(true);
        jobInfo.setTblRecordNum(tblInfo.getRecordNum());
        jobInfo.setTblSize(tblInfo.getSize());
        jobInfo.setTblCreateTime(DateUtils.formatDate(tblInfo.getCreateTime()));
        jobInfo.setTblLastModifyTime(DateUtils.formatDate(tblInfo.getLastModifyTime()));
        // This toString form is what updateJobsInfo matches to detect covered partitions, and
        // OdpsUtils parses it back into a PartitionSpec.
        jobInfo.setPartitionSpec(partInfo.getPartitionSpec().toString());
        jobInfo.setPartRecordNum(partInfo.getRecordNum());
        jobInfo.setPartSize(partInfo.getSize());
        jobInfo.setPartCreateTime(DateUtils.formatDate(partInfo.getCreateTime()));
        jobInfo.setPartLastModifyTime(DateUtils.formatDate(partInfo.getLastModifyTime()));
        jobInfo.setSql(sql);
        return jobInfo;
    }

    /**
     * Keys follow the order of partSpec.keys(). Every key must be present in partMetaMap, because
     * its type name is compared directly.
     */
    private static String partSpecToStr(Map<String, String> partMetaMap, PartitionSpec partSpec, String delimiter) {
        return partSpec.keys().stream().map(partKey -> {
            String dataType = partMetaMap.get(partKey);
            String partSpecStr;
            // integer partition values are written unquoted, all others as string literals
            if (dataType.equals("TINYINT") || dataType.equals("SMALLINT") || dataType.equals("INT")
                    || dataType.equals("BIGINT")) {
                partSpecStr = String.format("%s=%s", partKey, partSpec.get(partKey));
            } else {
                partSpecStr = String.format("%s='%s'", partKey, partSpec.get(partKey));
            }
            return partSpecStr;
        })
                .collect(Collectors.joining(delimiter));
    }

    /**
     * The set of covered partitions is built only when there are more matched partitions than
     * existing jobs. Unpartitioned tables never get new jobs here.
     */
    public static void updateJobsInfo(String dbDliName, TableInfo tblInfo, JobsInfo jobsInfo) {
        if (tblInfo.getFullPartInfo() != null) {
            List<PartitionInfo> matchedPartInfoList = tblInfo.getMatchedPartInfo();
            int newPartNum = matchedPartInfoList.size() - jobsInfo.getJobInfoList().size();
            if (newPartNum > 0) {
                logger.info("{}.{} there are {} new added partition, generate job info for these",
                        tblInfo.getDbName(), tblInfo.getTblName(), newPartNum);
                // Null specs and the "noPart" marker are excluded from the set. A matched
                // partition whose spec string is already in the set is skipped, so repeated calls
                // do not duplicate jobs.
                Set<String> processedPartSpecSet = jobsInfo.getJobInfoList().stream().parallel()
                        .map(JobInfo::getPartitionSpec)
                        .filter(partSpec -> partSpec != null && !partSpec.equals("noPart"))
                        .collect(Collectors.toSet());
                jobsInfo.getJobInfoList().addAll(matchedPartInfoList.stream().parallel()
                        .filter(partInfo -> !processedPartSpecSet.contains(partInfo.getPartitionSpec().toString()))
                        .map(partInfo -> genPartTblJobInfo(dbDliName, tblInfo, partInfo))
                        .collect(Collectors.toList()));
            } else {
                logger.info("{}.{} there is no new added partition, no need to gen new job info",
                        tblInfo.getDbName(), tblInfo.getTblName());
            }
        } else {
            logger.info("{}.{} is no partitioned table, no need to gen new job info",
                    tblInfo.getDbName(), tblInfo.getTblName());
        }
    }

    /**
     * Reads the config keys region, ak, sk and projectId, and authenticates with AK/SK. The
     * optional dliEndPoint (host[:port]) replaces the endpoint derived from the region.
     */
    public static DLIClient getClient(ClientConfig conf) {
        DLIInfo dliInfo = new DLIInfo(conf.getValue("region"), conf.getValue("ak"), conf.getValue("sk"),
                conf.getValue("projectId"));
        String dliEndPoint = conf.getValue("dliEndPoint");
        if (dliEndPoint != null && !dliEndPoint.isEmpty()) {
            dliInfo.setServerEndPoint(dliEndPoint);
        }
        return new DLIClient(AuthenticationMode.AKSK, dliInfo);
    }

    public static String asyncSubmitSqlJob(Queue queue, String sql, final Map<String, Object> confMap)
            throws DLIException {
        SQLJob job = new SQLJob(queue, sql);
        // The anonymous ArrayList holds confMap as its single element, which is the form
        // SQLJob.setConf takes.
        List<Map<String, Object>> conf = new ArrayList<Map<String, Object>>() {{
            add(confMap);
        }};
        job.setConf(conf);
        // asyncSubmit returns without waiting for the job. The caller polls through
        // getSqlJobStatus with the returned id.
        job.asyncSubmit();
        return job.getJobId();
    }

    public static String getSqlJobStatus(DLIClient dliClient, String jobId) throws DLIException {
        // Each of these helpers makes its own queryJobResultInfo request. Status, count and
        // message therefore come from separate calls and may reflect different moments.
        JobResultInfo jobResultInfo = dliClient.queryJobResultInfo(jobId);
        return jobResultInfo.getJobStatus().getName();
    }

    public static long getSqlJobResultCount(DLIClient dliClient, String jobId) throws DLIException {
        JobResultInfo jobResultInfo = dliClient.queryJobResultInfo(jobId);
        // the service may leave the count out
        Long resultCount = jobResultInfo.getResultCount();
        return resultCount == null ? 0L : resultCount;
    }

    public static String getSqlJobFailedReason(DLIClient dliClient, String jobId) throws DLIException {
        JobResultInfo jobResultInfo = dliClient.queryJobResultInfo(jobId);
        return jobResultInfo.getMessage();
    }

    /**
     * status must be non-null. CANCELLED counts both as terminal and, in isJobFailed, as failed.
     */
    public static boolean isJobTerminateStatus(String status) {
        return (status.equals(JobStatus.FINISHED.getName())
                || status.equals(JobStatus.FAILED.getName())
                || status.equals(JobStatus.CANCELLED.getName()));
    }

    public static boolean isJobFinished(String status) {
        return status.equals(JobStatus.FINISHED.getName());
    }

    public static boolean isJobFailed(String status) {
        return (status.equals(JobStatus.FAILED.getName()) || status.equals(JobStatus.CANCELLED.getName()));
    }
}
