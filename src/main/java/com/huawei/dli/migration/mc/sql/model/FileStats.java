/*
 * Carries one file's check result as JSON under snake_case names such as is_pass and total_sql.
 * Unknown properties are ignored when reading, so extra input fields cause no error.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileStats {
    @JsonProperty("path")
    private String path;

    @JsonProperty("is_sql_file")
    private boolean isSqlFile;

    @JsonProperty("is_pass")
    private boolean isPass;

    /**
     * Number of statements found in the file; passSql counts those that passed.
     */
    @JsonProperty("total_sql")
    private int totalSql;

    @JsonProperty("pass_sql")
    private int passSql;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSqlFile() {
        return isSqlFile;
    }

    public void setSqlFile(boolean sqlFile) {
        isSqlFile = sqlFile;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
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
