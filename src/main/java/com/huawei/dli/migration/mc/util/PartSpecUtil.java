package com.huawei.dli.migration.mc.util;

import java.util.Set;

/**
 * Checks of partition specs given by the user.
 */
public class PartSpecUtil {
    /**
     * True when every key of the spec is a partition column of the table.
     */
    public static boolean checkPartSpec(Set<String> partCols, Set<String> specKeys) {
        return partCols.containsAll(specKeys);
    }

    private PartSpecUtil() {
    }
}
