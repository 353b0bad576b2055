/*
 * Collects job settings through setters. toJsonObj and toJson then turn the non-transient fields
 * into JSON with one shared serializer. Resource counts are boxed Integers set through int
 * setters, so each stays null until its setter runs. The transient log fields are plain ints that
 * default to 0, except size.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.JSON;

import java.util.Map;

/**
 * A Spark batch job to submit (toJsonObj is the request body, snake_case), plus the job id and log
 * window (from, size, index) used to fetch an existing job's driver log, which are not sent.
 */
public class SparkJobInfo {
    /**
     * One JSON instance, shared by every SparkJobInfo, supplies the Gson that both serializing
     * methods use, so both outputs follow the same naming rules.
     */
    private static final JSON WIRE_JSON = new JSON();

    private String clusterName;

    private String name;

    private String file;

    private String className;

    /**
     * The array setters keep the caller's array itself, so later edits to it change what gets
     * serialized.
     */
    private String[] args;

    private String[] jars;

    private String[] files;

    private String[] pyFiles;

    private Map<String, String> conf;

    /**
     * Stays null until setNumExecutors is called. Because the setter boxes its int, a deliberate 0
     * differs from never set.
     */
    private Integer numExecutors;

    private Integer driverCores;

    private Integer executorCores;

    private String driverMemory;

    private String executorMemory;

    private transient String jobId;

    /**
     * Defaults to 0, so a fresh object has from 0, size 500 and index 0.
     */
    private transient int from;

    // without a size, a log window of the first 500 lines (the size spark-submit reads a finished job's log with)
    private transient int size = 500;

    private transient int index;

    /**
     * Returns the Gson JsonElement tree of this object, typed as Object, so it can be placed
     * inside a larger request body.
     */
    public Object toJsonObj() {
        return WIRE_JSON.getGson().toJsonTree(this);
    }

    /**
     * The same fields as text, written through the shared JSON instance, so transient fields are
     * skipped here too.
     */
    public String toJson() {
        return WIRE_JSON.serialize(this);
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String[] getJars() {
        return jars;
    }

    public void setJars(String[] jars) {
        this.jars = jars;
    }

    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }

    public String[] getPyFiles() {
        return pyFiles;
    }

    public void setPyFiles(String[] pyFiles) {
        this.pyFiles = pyFiles;
    }

    public void setConf(Map<String, String> conf) {
        this.conf = conf;
    }

    public void setNumExecutors(int numExecutors) {
        this.numExecutors = numExecutors;
    }

    public void setDriverCores(int driverCores) {
        this.driverCores = driverCores;
    }

    public void setExecutorCores(int executorCores) {
        this.executorCores = executorCores;
    }

    public void setDriverMemory(String driverMemory) {
        this.driverMemory = driverMemory;
    }

    public void setExecutorMemory(String executorMemory) {
        this.executorMemory = executorMemory;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
