package com.huawei.dli.beeline;

/**
 * Settings of the shell: the prompt shows the current database, and results print batch by batch,
 * "beeline.incrementalBufferRows" rows per batch (system property read when the shell starts; default 1000).
 */
class BeeLineOpts {
    private final int incrementalBufferRows = Integer.getInteger("beeline.incrementalBufferRows", 1000);

    boolean getShowDbInPrompt() {
        return true;
    }

    int getIncrementalBufferRows() {
        return incrementalBufferRows;
    }
}
