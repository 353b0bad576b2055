package com.huawei.dli.migration.mc.data.model;

import com.aliyun.odps.PartitionSpec;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One ODPS table to migrate. fullPartInfo stays null for a table without partitions; for a
 * partitioned one it holds every partition, and matchedPartInfo those within the requested range.
 */
public class TableInfo {
    private final String dbName;

    private final String tblName;

    /**
     * The non-partition columns joined with ", ", as used in the SELECT.
     */
    private final String colNames;

    private final long recordNum;

    private final long size;

    private final Date createTime;

    private final Date lastModifyTime;

    /**
     * Partition column name to ODPS type name (STRING, BIGINT, ...).
     */
    private Map<String, String> partMetaMap;

    private List<PartitionInfo> fullPartInfo;

    private List<PartitionInfo> matchedPartInfo;

    public TableInfo(String dbName, String tblName, String colNames, long recordNum, long size, Date createTime,
        Date lastModifyTime) {
        this.dbName = dbName;
        this.tblName = tblName;
        this.colNames = colNames;
        this.recordNum = recordNum;
        this.size = size;
        this.createTime = createTime;
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * The partitions of fullPartInfo from start to end, both inclusive; a null bound leaves that
     * side open. Each key of a bound is compared on its own (PartInfo). currPath, the output root
     * of the run, is not needed for the filter.
     */
    public List<PartitionInfo> getMatchedPartInfoListByFilter(PartitionSpec start, PartitionSpec end,
        String currPath) {
        List<PartitionSpec> matched = new PartInfo(partMetaMap, start, end,
            fullPartInfo.stream().map(PartitionInfo::getPartitionSpec).collect(Collectors.toList()))
            .getMatchedPartSpecs();
        return fullPartInfo.stream().filter(partInfo -> matched.contains(partInfo.getPartitionSpec()))
            .collect(Collectors.toList());
    }

    public String getDbName() {
        return dbName;
    }

    public String getTblName() {
        return tblName;
    }

    public String getColNames() {
        return colNames;
    }

    public long getRecordNum() {
        return recordNum;
    }

    public long getSize() {
        return size;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public Map<String, String> getPartMetaMap() {
        return partMetaMap;
    }

    public void setPartMetaMap(Map<String, String> partMetaMap) {
        this.partMetaMap = partMetaMap;
    }

    public List<PartitionInfo> getFullPartInfo() {
        return fullPartInfo;
    }

    public void setFullPartInfo(List<PartitionInfo> fullPartInfo) {
        this.fullPartInfo = fullPartInfo;
    }

    public List<PartitionInfo> getMatchedPartInfo() {
        return matchedPartInfo;
    }

    public void setMatchedPartInfo(List<PartitionInfo> matchedPartInfo) {
        this.matchedPartInfo = matchedPartInfo;
    }
}
