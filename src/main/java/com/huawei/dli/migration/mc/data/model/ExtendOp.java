/*
 * Names the three extra operations by lowercase text keys and resolves a user-supplied key to its
 * constant.
 */
package com.huawei.dli.migration.mc.data.model;

import java.util.Arrays;
import java.util.Optional;

public enum ExtendOp {

    CHECK_RESULT("check_result"),
    CHECK_MODIFY("check_modify"),
    RERUN_MODIFY("rerun_modify");

    private final String name;

    ExtendOp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches case-insensitively, so "CHECK_RESULT" resolves to CHECK_RESULT; an unknown name or
     * null matches nothing and throws IllegalArgumentException.
     */
    public static ExtendOp fromName(String name) {
        final Optional<ExtendOp> optionalExtOp =
                Arrays.stream(ExtendOp.values()).filter(extendOp -> extendOp.getName().equalsIgnoreCase(name)).findFirst();
        if (!optionalExtOp.isPresent()) {
            throw new IllegalArgumentException("Unknown extend operation: " + name);
        }
        return optionalExtOp.get();
    }
}
