/*
 * Reads ODPS table and partition metadata and turns it into the TableInfo, PartitionInfo and
 * JobInfo records the migration works from. Clients come from getOdps, cached per project, or from
 * compOdps, one shared client with no default project. For a plain table, exact record counts are
 * read through tunnel download sessions. For a partitioned table, updateMatchedPartInfo must run
 * before DliUtils.genJobInfo, because it fills the partition type map and the full and matched
 * partition lists. isUpdated and updateJobInfo re-check an existing job against the current data.
 */
package com.huawei.dli.migration.mc.data.util;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.ReloadException;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableFilter;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.dli.migration.mc.data.model.JobInfo;
import com.huawei.dli.migration.mc.data.model.PartitionInfo;
import com.huawei.dli.migration.mc.data.model.TableInfo;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.migration.mc.util.DateUtils;
import com.huawei.dli.migration.mc.util.PartSpecUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsUtils {
    private static final Logger logger = LoggerFactory.getLogger(OdpsUtils.class);

    /**
     * Holds up to 5 clients keyed by project name alone, each evicted 300 seconds after its last
     * access. A later call for the same project reuses the cached client even if conf differs.
     */
    private static final Cache<String, Odps> ODPS_CACHE = CacheBuilder.newBuilder()
            .maximumSize(5)
            .expireAfterAccess(300, TimeUnit.SECONDS)
            .build();

    private static Odps odpsAll;

    public static Odps getOdps(ClientConfig conf, String project) {
        if (ODPS_CACHE.getIfPresent(project) != null) {
            return ODPS_CACHE.getIfPresent(project);
        }

        Account account = new AliyunAccount(conf.getValue("mcAccessId"), conf.getValue("mcAccessKey"));
        Odps odps = new Odps(account);
        odps.setEndpoint(conf.getValue("mcEndpoint"));
        odps.setDefaultProject(project);
        ODPS_CACHE.put(project, odps);
        return odps;
    }

    /**
     * synchronized so that only one client is ever built. The conf of the first call wins and
     * later confs are ignored.
     */
    public static synchronized Odps compOdps(ClientConfig conf) {
        if (odpsAll != null) {
            return odpsAll;
        }

        Account account = new AliyunAccount(conf.getValue("mcAccessId"), conf.getValue("mcAccessKey"));
        odpsAll = new Odps(account);
        odpsAll.setEndpoint(conf.getValue("mcEndpoint"));

        return odpsAll;
    }

    public static TableInfo getTblInfoByName(Odps odps, String tblName) {
        return genTblInfoFromTable(odps, odps.tables().get(tblName));
    }

    /**
     * Names are split on commas and trimmed, so "a, b" looks up "a" and "b".
     */
    public static List<TableInfo> getTablesInfoByNames(Odps odps, String tblNames) {
        return Arrays.stream(tblNames.split(",")).map(tblName ->
                genTblInfoFromTable(odps, odps.tables().get(tblName.trim()))).collect(Collectors.toList());
    }

    /**
     * Reads the filter's iterator to the end and builds a TableInfo for each table, which may open
     * one tunnel session per unpartitioned table.
     */
    public static List<TableInfo> getTablesInfoByNamePrefix(Odps odps, String tblNamePrefix) {
        List<TableInfo> tblInfoList = new ArrayList<>();
        TableFilter filter = new TableFilter();
        filter.setName(tblNamePrefix);
        Iterator<Table> iter = odps.tables().iterator(filter);
        while (iter.hasNext()) {
            Table tbl = iter.next();
            tblInfoList.add(genTblInfoFromTable(odps, tbl));
        }
        return tblInfoList;
    }

    private static TableInfo genTblInfoFromTable(Odps odps, Table tbl) {
        String colNames = tbl.getSchema().getColumns().stream().map(Column::getName)
                .collect(Collectors.joining(", "));
        // Starts from the metadata record count. For a non-partitioned table that is neither
        // external nor a view, this is replaced by the exact tunnel count. If the type check
        // throws ReloadException, the metadata count is kept.
        long recordCount = tbl.getRecordNum();
        try {
            if (!tbl.isPartitioned() && !tbl.isExternalTable() && !tbl.isVirtualView()) {
                recordCount = getRecordCountByTunnel(odps, tbl, null);
            }
        } catch (ReloadException e) {
            logger.error("check if table is partitioned failed", e);
        }
        // The table's project serves as the database name in TableInfo.
        return new TableInfo(tbl.getProject(), tbl.getName(), colNames, recordCount,
                tbl.getSize(), tbl.getCreatedTime(), tbl.getLastDataModifiedTime());
    }

    /**
     * A null spec or "noPart" checks the whole table. The check is strictly after, so a
     * modification time equal to lastAccessDate counts as not updated.
     */
    public static boolean isUpdated(Odps odps, String tblName, String partSpec, Date lastAccessDate) {
        Table tbl = odps.tables().get(tblName);
        if (partSpec == null || partSpec.equals("noPart")) {
            return tbl.getLastDataModifiedTime().after(lastAccessDate);
        } else {
            Partition part = tbl.getPartition(new PartitionSpec(partSpec));
            return part.getLastDataModifiedTime().after(lastAccessDate);
        }
    }

    /**
     * Resets a job for a rerun by clearing its uid, setting an empty status and a zero result
     * count, and refreshing the table statistics. Partitioned jobs also get a fresh partition
     * count through a tunnel session.
     */
    public static void updateJobInfo(Odps odps, JobInfo jobInfo) {
        Table tbl = odps.tables().get(jobInfo.getTblName());
        TableInfo tblInfo = genTblInfoFromTable(odps, tbl);
        jobInfo.setJobUId(null);
        jobInfo.setStatus("");
        jobInfo.setTblRecordNum(tblInfo.getRecordNum());
        jobInfo.setTblSize(tblInfo.getSize());
        jobInfo.setTblLastModifyTime(DateUtils.formatDate(tblInfo.getLastModifyTime()));
        if (jobInfo.isPartitioned()) {
            Partition part = tbl.getPartition(new PartitionSpec(jobInfo.getPartitionSpec()));
            jobInfo.setPartRecordNum(getRecordCountByTunnel(odps, tbl, part.getPartitionSpec()));
            jobInfo.setPartSize(part.getSize());
            jobInfo.setPartLastModifyTime(DateUtils.formatDate(part.getLastDataModifiedTime()));
        }
        jobInfo.setResultCount(0L);
    }

    /**
     * A null partitionSpec counts the whole table. A failure to create the session is logged and
     * returns 0, so 0 can mean either an empty table or an unreadable one.
     */
    private static long getRecordCountByTunnel(Odps odps, Table tbl, PartitionSpec partitionSpec) {
        try {
            TableTunnel tunnel = new TableTunnel(odps);
            TableTunnel.DownloadSession downloadSession;
            if (partitionSpec == null) {
                logger.info("get record count for database: {}, table: {}",
                        tbl.getProject(), tbl.getName());
                downloadSession = tunnel.createDownloadSession(tbl.getProject(), tbl.getName());
            } else {
                logger.info("get record count for database: {}, table: {}, partitionSpec: {}",
                        tbl.getProject(), tbl.getName(), partitionSpec.toString());
                downloadSession = tunnel.createDownloadSession(tbl.getProject(), tbl.getName(), partitionSpec);
            }
            long recordCount = downloadSession.getRecordCount();
            logger.info("get input count: {} from odps", recordCount);
            return recordCount;
        } catch (TunnelException e) {
            logger.error("create tunnel download session failed", e);
            return 0;
        }
    }

    /**
     * On a non-partitioned table with no bounds, nothing is set, so the full partition list stays
     * null and DliUtils treats the table as unpartitioned. Passing a bound for such a table
     * throws.
     */
    public static void updateMatchedPartInfo(Odps odps, TableInfo tblInfo, String startPartSpecStr,
                                             String endPartSpecStr, String currPath)
            throws OdpsException, IOException {
        Table table = odps.tables().get(tblInfo.getTblName());
        if (table.isPartitioned()) {
            // Maps each partition column name to its type name, which DliUtils uses to decide
            // whether a value is quoted.
            Map<String, String> partMetaMap = new HashMap<>();
            table.getSchema().getPartitionColumns().forEach(column ->
                    partMetaMap.put(column.getName(), column.getTypeInfo().getTypeName()));
            tblInfo.setPartMetaMap(partMetaMap);

            PartitionSpec startPartSpec = null, endPartSpec = null;
            // Both bounds are optional. Each given bound must pass PartSpecUtil.checkPartSpec
            // against the table's partition column names before it is used.
            if (startPartSpecStr != null) {
                startPartSpec = new PartitionSpec(startPartSpecStr);
                if (!PartSpecUtil.checkPartSpec(partMetaMap.keySet(), startPartSpec.keys())) {
                    throw new OdpsException("invalid input partition spec, please check");
                }
            }
            if (endPartSpecStr != null) {
                endPartSpec = new PartitionSpec(endPartSpecStr);
                if (!PartSpecUtil.checkPartSpec(partMetaMap.keySet(), endPartSpec.keys())) {
                    throw new OdpsException("invalid input partition spec, please check");
                }
            }

            // Every partition is listed, with -1 marking a record count not yet fetched.
            List<Partition> fullPartitions = table.getPartitions();
            logger.info("{}.{} partition cols: [ {} ], partition size: {}",
                    tblInfo.getDbName(), tblInfo.getTblName(), String.join(", ",
                    partMetaMap.keySet()), fullPartitions.size());
            // record counts are filled in only for matched partitions below
            tblInfo.setFullPartInfo(fullPartitions.stream().parallel().map(partition -> new PartitionInfo(
                    partition.getPartitionSpec(), -1L, partition.getSize(),
                    partition.getCreatedTime(), partition.getLastDataModifiedTime()))
                    .collect(Collectors.toList()));

            logger.info("update records for matched partitions");
            // TableInfo.getMatchedPartInfoListByFilter selects partitions by the bounds and
            // currPath. peek then opens one tunnel session per matched partition on parallel
            // threads, so the cost grows with the number of matches.
            tblInfo.setMatchedPartInfo(tblInfo.getMatchedPartInfoListByFilter(startPartSpec,
                    endPartSpec, currPath).stream().parallel()
                    .peek(partInfo -> partInfo.setRecordNum(getRecordCountByTunnel(odps, table,
                            partInfo.getPartitionSpec()))).collect(Collectors.toList()));
        } else if (startPartSpecStr != null || endPartSpecStr != null) {
            throw new OdpsException(String.format("%s.%s is not a partition table, do not input partition spec",
                    tblInfo.getDbName(), tblInfo.getTblName()));
        }
    }
}
