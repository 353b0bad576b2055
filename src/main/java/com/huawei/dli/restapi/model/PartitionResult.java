/*
 * Wraps a PartitionListInfo, a page of partitions with their total count, alongside the inherited
 * success flag and message.
 */
package com.huawei.dli.restapi.model;

/**
 * Partitions of a table.
 */
public class PartitionResult extends GlobalResponse {
    private PartitionListInfo partitions;

    public PartitionListInfo getPartitions() {
        return partitions;
    }

    public void setPartitions(PartitionListInfo partitions) {
        this.partitions = partitions;
    }
}
