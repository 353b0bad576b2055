package com.huawei.dli.beeline;

import java.sql.Statement;

/**
 * Signal handler that is told which statement is currently executing.
 */
public interface BeeLineSignalHandler {

    /**
     * Receives the statement currently executing, per the interface contract.
     */
    void setStatement(Statement stmt);
}
