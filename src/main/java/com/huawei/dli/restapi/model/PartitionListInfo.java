package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * A page of the partitions of a table, with their total count.
 */
public class PartitionListInfo {
    private Integer totalCount;
    private List<PartitionInfo> partitionInfos;

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public List<PartitionInfo> getPartitionInfos() {
        return partitionInfos;
    }

    public void setPartitionInfos(List<PartitionInfo> partitionInfos) {
        this.partitionInfos = partitionInfos;
    }
}
