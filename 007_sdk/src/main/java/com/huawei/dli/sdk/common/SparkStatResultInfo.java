/*
 * Converts one statement record from the REST model into SDK types, parsing the state text into
 * SparkStatState and wrapping the output in SparkStatOutput.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.StatementInfo;

public class SparkStatResultInfo {
    //statement的id
    private int id;

    //statement要执行的代码
    private String code;
    //statement的执行状态
    private SparkStatState state;
    //statement的输出
    private SparkStatOutput output;
    //statement的执行进度
    private double progress;

    public SparkStatResultInfo(StatementInfo statementInfo) {
        this.id = statementInfo.getId();
        this.code = statementInfo.getCode();
        // fromName lower-cases the text first, so a null state fails here with
        // NullPointerException; unrecognised text becomes UNKNOWN.
        this.state = SparkStatState.fromName(statementInfo.getState());
        // The statement's output must be present, because SparkStatOutput reads from it without a
        // null check.
        this.output = new SparkStatOutput(statementInfo.getOutput());
        this.progress = statementInfo.getProgress();
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public SparkStatState getState() {
        return state;
    }

    public SparkStatOutput getOutput() {
        return output;
    }

    public double getProgress() {
        return progress;
    }
}
