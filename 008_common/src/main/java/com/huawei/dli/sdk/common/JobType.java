package com.huawei.dli.sdk.common;

/**
 * JOBType enumeration.
 *
 *
 */
public enum JobType {
    /**
     * Data Definition Language for indicating job type
     */
    DDL,
    /**
     * Data Control Language for indicating job type
     */
    DCL,
    /**
     * Import Job for indicating job type
     */
    IMPORT,
    /**
     * Export Job for indicating job type
     */
    EXPORT,
    /**
     * Query Job for indicating job type
     */
    QUERY,
    /**
     * Insert Job for indicating job type
     */
    INSERT,
    /**
     * Select Job for indicating job type
     */
    SELECT,
    /**
     * DATA migration for indicating job type
     */
    DATA_MIGRATION,
    /**
     * Analyze Job for indicating job type
     */
    ANALYZE,
    /**
     * Select from OBS file Job for indicating job type
     */
    OBS_SELECT,
    /**
     * ALL for indicating job type
     */
    ALL;

    /**
     * The constant names are parsed by JobResultInfo through valueOf. Renaming one breaks parsing
     * of job types reported under that name.
     */
    JobType() {
    }
}
