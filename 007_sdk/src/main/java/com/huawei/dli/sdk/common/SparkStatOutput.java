/*
 * Copies the output of one Spark statement from the REST model into a plain object: status,
 * execution count, error name and value, and the plain-text form of the output data.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.StatOutput;

public class SparkStatOutput {
    //statement输出的执行状态
    private String status;
    //statement的执行次数
    private int executionCount;
    //statement输出的数据
    private String data;
    //spark的ename
    private String eName;
    //spark的evalue
    private String eValue;

    /**
     * statOutput must be non-null, since every field is read from it directly.
     */
    public SparkStatOutput(StatOutput statOutput) {
        this.status = statOutput.getStatus();
        this.executionCount = statOutput.getExecutionCount();
        // The data section may be absent; in that case data stays null instead of failing on
        // getTextplain.
        if (statOutput.getData() != null){
            this.data = statOutput.getData().getTextplain();
        }
        this.eName = statOutput.getEname();
        this.eValue = statOutput.getEvalue();
    }

    public String getStatus() {
        return status;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public String getData() {
        return data;
    }

    public String geteName() {
        return eName;
    }

    public String geteValue() {
        return eValue;
    }
}
