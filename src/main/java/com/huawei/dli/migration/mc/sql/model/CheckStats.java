/*
 * Holds the file and statement counts of one SQL check as a plain mutable bean whose annotated
 * fields set the JSON names, and its getters and setters hold no logic.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Summary of one check run, written with snake_case JSON names. Unknown properties are ignored on
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckStats {
    /**
     * Stays null when the JSON has no input_path.
     */
    @JsonProperty("input_path")
    private String inputPath;

    /**
     * The counts are primitive ints, so a missing property leaves 0, and under Jackson's defaults
     * a JSON null is also read as 0.
     */
    @JsonProperty("total_file")
    private int totalFile;

    @JsonProperty("sql_file")
    private int sqlFile;

    @JsonProperty("pass_file")
    private int passFile;

    @JsonProperty("total_sql")
    private int totalSql;

    @JsonProperty("pass_sql")
    private int passSql;

    public String getInputPath() {
        return inputPath;
    }

    /**
     * Setters store values as given, with no check on null paths or negative counts.
     */
    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public int getTotalFile() {
        return totalFile;
    }

    public void setTotalFile(int totalFile) {
        this.totalFile = totalFile;
    }

    public int getSqlFile() {
        return sqlFile;
    }

    public void setSqlFile(int sqlFile) {
        this.sqlFile = sqlFile;
    }

    public int getPassFile() {
        return passFile;
    }

    public void setPassFile(int passFile) {
        this.passFile = passFile;
    }

    public int getTotalSql() {
        return totalSql;
    }

    public void setTotalSql(int totalSql) {
        this.totalSql = totalSql;
    }

    public int getPassSql() {
        return passSql;
    }

    public void setPassSql(int passSql) {
        this.passSql = passSql;
    }
}
