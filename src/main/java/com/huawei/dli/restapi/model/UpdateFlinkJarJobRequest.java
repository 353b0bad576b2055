/*
 * Carries a new name, queue, entry point and main class for a Flink jar job; its fields are the
 * same four as CreateFlinkJarJobRequest's, but the two classes share no code.
 */
package com.huawei.dli.restapi.model;

/**
 * New settings of a Flink jar job.
 */
public class UpdateFlinkJarJobRequest {
    private String name;
    private String queueName;
    private String entrypoint;
    private String mainClass;

    public void setName(String name) {
        this.name = name;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setEntrypoint(String entrypoint) {
        this.entrypoint = entrypoint;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }
}
