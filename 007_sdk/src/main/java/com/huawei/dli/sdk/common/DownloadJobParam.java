/*
 * Holds the table, transaction, partitions, file format and bad-record policy for a download job.
 * It is built through the Lombok builder and read through the generated getters.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.TunnelJob;

import lombok.Builder;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Builder
public class DownloadJobParam {
    private String dbName;
    private String tblName;
    private String transactionId;

    private List<PartitionSpec> partitionSpecs;

    private TunnelJob.FileFormat fileFormat;

    private BadRecordPolicy badRecordPolicy;

    /**
     * Creates the list on first use, so adding works even when the builder set no partitions; null
     * or empty input adds nothing.
     */
    public void addPartitionSpecs(List<PartitionSpec> partitions) {
        if (partitionSpecs == null) {
            partitionSpecs = new ArrayList<>();
        }

        if (partitions != null && partitions.size() > 0) {
            partitionSpecs.addAll(partitions);
        }
    }

    public void addPartitionSpec(PartitionSpec partition) {
        if (partitionSpecs == null) {
            partitionSpecs = new ArrayList<>();
        }

        if (partition != null) {
            partitionSpecs.add(partition);
        }
    }
}
