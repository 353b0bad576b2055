/*
 * Holds a table's partition key types, its full list of partition specs and optional start and end
 * bounds, and filters that list down to the partitions inside the bounds. getMatchedPartSpecs
 * passes each spec in fullPartSpecs through greaterOrEqual against the start bound and lessOrEqual
 * against the end bound. Both helpers look up each key's type in partMetaMap. partMetaMap and
 * fullPartSpecs must be set before getMatchedPartSpecs is called.
 */
package com.huawei.dli.migration.mc.data.model;

import com.aliyun.odps.PartitionSpec;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PartInfo {
    /**
     * Maps a partition column name to its type name. Only the exact uppercase names TINYINT,
     * SMALLINT, INT and BIGINT get numeric comparison; any other type is compared as a string.
     */
    private Map<String, String> partMetaMap;

    private PartitionSpec startPartSpec;

    private PartitionSpec endPartSpec;

    /**
     * Candidate partitions; the matched result keeps their order.
     */
    private List<PartitionSpec> fullPartSpecs;

    public PartInfo() {
    }

    public PartInfo(Map<String, String> partMetaMap, PartitionSpec startPartSpec, PartitionSpec endPartSpec,
        List<PartitionSpec> fullPartSpecs) {
        this.partMetaMap = partMetaMap;
        this.startPartSpec = startPartSpec;
        this.endPartSpec = endPartSpec;
        this.fullPartSpecs = fullPartSpecs;
    }

    public Map<String, String> getPartMetaMap() {
        return partMetaMap;
    }

    public void setPartMetaMap(Map<String, String> partMetaMap) {
        this.partMetaMap = partMetaMap;
    }

    public PartitionSpec getStartPartSpec() {
        return startPartSpec;
    }

    public void setStartPartSpec(PartitionSpec startPartSpec) {
        this.startPartSpec = startPartSpec;
    }

    public PartitionSpec getEndPartSpec() {
        return endPartSpec;
    }

    public void setEndPartSpec(PartitionSpec endPartSpec) {
        this.endPartSpec = endPartSpec;
    }

    public List<PartitionSpec> getFullPartSpecs() {
        return fullPartSpecs;
    }

    public void setFullPartSpecs(List<PartitionSpec> fullPartSpecs) {
        this.fullPartSpecs = fullPartSpecs;
    }

    // Partitions lying between the start and end specs, both bounds inclusive; a null bound is open
    public List<PartitionSpec> getMatchedPartSpecs() {
        // Example with INT key p, start p=5 and end p=10: partitions p=3, p=7 and p=12 filter down
        // to p=7 alone.
        return fullPartSpecs.stream()
            .filter(partSpec -> ((startPartSpec == null || greaterOrEqual(partMetaMap, partSpec, startPartSpec))
                && (endPartSpec == null || lessOrEqual(partMetaMap, partSpec, endPartSpec))))
            .collect(Collectors.toList());
    }

    /**
     * Only the keys named in the filter spec are checked, and each must pass independently rather
     * than in key order. The &= loop keeps going after a failed key, so every key is still parsed.
     */
    private boolean greaterOrEqual(Map<String, String> partMetaMap, PartitionSpec partSpec,
        PartitionSpec filterPartSpec) {
        boolean greaterOrEqual = true;

        for (String partKey : filterPartSpec.keys()) {
            String dataType = partMetaMap.get(partKey);
            String leftVal = partSpec.get(partKey);
            String rightVal = filterPartSpec.get(partKey);

            // Integer types are parsed to their Java width before comparing. A value that is out
            // of range or not numeric throws NumberFormatException, for example 200 under TINYINT.
            switch (dataType) {
                case "TINYINT":
                    greaterOrEqual &= Byte.parseByte(leftVal) >= Byte.parseByte(rightVal);
                    break;
                case "SMALLINT":
                    greaterOrEqual &= Short.parseShort(leftVal) >= Short.parseShort(rightVal);
                    break;
                case "INT":
                    greaterOrEqual &= Integer.parseInt(leftVal) >= Integer.parseInt(rightVal);
                    break;
                case "BIGINT":
                    greaterOrEqual &= Long.parseLong(leftVal) >= Long.parseLong(rightVal);
                    break;
                default:
                    // Lexicographic order: "9" compares above "10" here, unlike under INT.
                    greaterOrEqual &= leftVal.compareTo(rightVal) >= 0;
            }
        }

        return greaterOrEqual;
    }

    /**
     * Mirror of greaterOrEqual with the comparison reversed; the same per-key and parsing rules
     * apply.
     */
    private boolean lessOrEqual(Map<String, String> partMetaMap, PartitionSpec partSpec,
        PartitionSpec filterPartSpec) {
        boolean lessOrEqual = true;

        for (String partKey : filterPartSpec.keys()) {
            String dataType = partMetaMap.get(partKey);
            String leftVal = partSpec.get(partKey);
            String rightVal = filterPartSpec.get(partKey);

            switch (dataType) {
                case "TINYINT":
                    lessOrEqual &= Byte.parseByte(leftVal) <= Byte.parseByte(rightVal);
                    break;
                case "SMALLINT":
                    lessOrEqual &= Short.parseShort(leftVal) <= Short.parseShort(rightVal);
                    break;
                case "INT":
                    lessOrEqual &= Integer.parseInt(leftVal) <= Integer.parseInt(rightVal);
                    break;
                case "BIGINT":
                    lessOrEqual &= Long.parseLong(leftVal) <= Long.parseLong(rightVal);
                    break;
                default:
                    lessOrEqual &= leftVal.compareTo(rightVal) <= 0;
            }
        }

        return lessOrEqual;
    }
}
