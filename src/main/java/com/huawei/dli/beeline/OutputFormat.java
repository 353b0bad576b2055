package com.huawei.dli.beeline;

/**
 * Interface for formatting results from a {@link Rows} instance.
 */
interface OutputFormat {

    /**
     * Print the rows to the beeline session.
     */
    int print(Rows rows);
}
