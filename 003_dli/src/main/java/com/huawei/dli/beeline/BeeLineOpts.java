package com.huawei.dli.beeline;

/**
 * Settings of the shell, read from system properties when the shell starts: "beeline.showDbInPrompt"
 * (the prompt shows the current database; default true), "beeline.incremental" (print a result batch by
 * batch instead of reading it whole first; default true) and "beeline.incrementalBufferRows" (rows per
 * batch; default 1000).
 */
class BeeLineOpts {
    private final boolean showDbInPrompt = Boolean.parseBoolean(System.getProperty("beeline.showDbInPrompt", "true"));
    private final boolean incremental = Boolean.parseBoolean(System.getProperty("beeline.incremental", "true"));
    private final int incrementalBufferRows = Integer.getInteger("beeline.incrementalBufferRows", 1000);

    boolean getShowDbInPrompt() {
        return showDbInPrompt;
    }

    boolean getIncremental() {
        return incremental;
    }

    int getIncrementalBufferRows() {
        return incrementalBufferRows;
    }
}
