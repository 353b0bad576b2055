package com.huawei.dli.restapi.model;

/**
 * One partition of a table.
 */
public class PartitionInfo {
    private String partitionName;

    public String getPartitionName() {
        return partitionName;
    }
}
