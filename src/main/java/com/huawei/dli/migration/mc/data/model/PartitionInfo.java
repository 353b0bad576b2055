/*
 * Describes one ODPS partition for planning a migration. The spec, size and times are fixed at
 * construction, while the record count may be filled in later through setRecordNum. Callers read
 * the values through the getters when building per-partition jobs.
 */
package com.huawei.dli.migration.mc.data.model;

import com.aliyun.odps.PartitionSpec;

import java.util.Date;

/**
 * One ODPS partition: its spec, size and times, and its record count (-1 until counted).
 */
public class PartitionInfo {
    private final PartitionSpec partitionSpec;

    /**
     * The only non-final field, so a count computed after construction can replace the initial
     * value, for example going from -1 to 1200.
     */
    private long recordNum;

    private final long size;

    /**
     * The Date objects are stored as the references passed in. A caller that later mutates them
     * changes what the getters return.
     */
    private final Date createTime;

    private final Date lastModifyTime;

    public PartitionInfo(PartitionSpec partitionSpec, long recordNum, long size, Date createTime,
        Date lastModifyTime) {
        this.partitionSpec = partitionSpec;
        this.recordNum = recordNum;
        this.size = size;
        this.createTime = createTime;
        this.lastModifyTime = lastModifyTime;
    }

    public PartitionSpec getPartitionSpec() {
        return partitionSpec;
    }

    public long getRecordNum() {
        return recordNum;
    }

    public void setRecordNum(long recordNum) {
        this.recordNum = recordNum;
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
}
