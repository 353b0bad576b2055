/*
 * Lists the states of a statement run inside a Spark job, with lowercase names and integer codes,
 * and parses a state name without regard to case, falling back to UNKNOWN.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

/** spark 作业执行statement的状态 */
public enum SparkStatState {
    WAITING("waiting", 0),
    RUNNING("running", 1),
    AVAILABLE("available", 2),
    ERROR("error", 3),
    CANCELLING("cancelling", 4),
    CANCELLED("cancelled", 5),
    UNKNOWN("UNKNOWN", 6);
    /** spark作业执行statement的状态名称 */
    private final String name;
    /** spark作业执行statement的状态值 */
    private final int value;

    SparkStatState(String name, int value) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Lower-cases with Locale.ENGLISH before matching, so 'AVAILABLE' gives AVAILABLE. Unmatched
     * text such as 'done' gives UNKNOWN, and a null name throws NullPointerException.
     */
    public static SparkStatState fromName(String name) {
        name = name.toLowerCase(Locale.ENGLISH);
        if (name.equals(WAITING.name)) {
            return WAITING;
        } else if (name.equals(RUNNING.name)) {
            return RUNNING;
        } else if (name.equals(AVAILABLE.name)) {
            return AVAILABLE;
        } else if (name.equals(ERROR.name)) {
            return ERROR;
        } else if (name.equals(CANCELLING.name)) {
            return CANCELLING;
        } else if (name.equals(CANCELLED.name)) {
            return CANCELLED;
        } else {
            return UNKNOWN;
        }
    }
}
