package com.huawei.dli.beeline;

/**
 * Base for actions run after a command; sql holds the command line as passed in.
 */
public abstract class ClientHook {
    protected String sql;

    public ClientHook(String sql) {
        this.sql = sql;
    }

    /**
     * Hook to update state and contexts after executing certain SQL command
     *
     * @param beeLine
     */
    abstract void postHook(BeeLine beeLine);
}
