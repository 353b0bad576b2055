/*
 * Checks getMatchedPartInfoListByFilter over four partitions of an INT key hr. Bounds are
 * inclusive, a null bound leaves that side open, and values compare as numbers.
 */
package com.huawei.dli.migration.mc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.odps.PartitionSpec;
import com.huawei.dli.migration.mc.data.model.PartitionInfo;
import com.huawei.dli.migration.mc.data.model.TableInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TableInfoTest {
    /** The partition range of a migration: inclusive, open where a bound is missing, INT keys compared as numbers. */
    @Test
    void partitionRangeIsInclusiveOpenWithoutABoundAndNumericForIntKeys() {
        TableInfo tbl = new TableInfo("p", "t", "a", 0, 0, null, null);
        // Declaring hr as INT is what makes the end bound 10 take hr=9. Compared as text, "9"
        // sorts after "10" and would fall outside that bound.
        tbl.setPartMetaMap(Collections.singletonMap("hr", "INT"));
        tbl.setFullPartInfo(Arrays.asList("9", "10", "11", "12").stream()
            .map(hr -> new PartitionInfo(new PartitionSpec("hr=" + hr), -1, 0, null, null)).collect(Collectors.toList()));
        assertEquals(Arrays.asList("hr='9'", "hr='10'"), specs(tbl, null, new PartitionSpec("hr=10")));
        assertEquals(Arrays.asList("hr='10'", "hr='11'", "hr='12'"), specs(tbl, new PartitionSpec("hr=10"), null));
        assertEquals(4, specs(tbl, null, null).size());
    }

    private static List<String> specs(TableInfo tbl, PartitionSpec start, PartitionSpec end) {
        return tbl.getMatchedPartInfoListByFilter(start, end, "out").stream()
            .map(p -> p.getPartitionSpec().toString()).collect(Collectors.toList());
    }
}
