/*
 * Plain data holder, mapped to JSON with Jackson, for the result of checking one SQL statement; it
 * has only a getter and setter per field.
 */
package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped when reading instead of causing a failure, so input may carry
 * extra fields.
 */
public @JsonIgnoreProperties(ignoreUnknown = true)
class SqlStats {
    @JsonProperty("sql")
    private String sql;
    @JsonProperty("path")
    private String path;
    /**
     * The JSON key is fixed here as is_pass and differs from the Java field and accessor names, as
     * do the other snake_case keys.
     */
    @JsonProperty("is_pass")
    private boolean isPass;
    @JsonProperty("unsupported_syntax")
    private boolean unsupportedSyntax;
    @JsonProperty("unsupported_udf")
    private String unsupportedUdf;
    @JsonProperty("message")
    private String message;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public boolean isUnsupportedSyntax() {
        return unsupportedSyntax;
    }

    public void setUnsupportedSyntax(boolean unsupportedSyntax) {
        this.unsupportedSyntax = unsupportedSyntax;
    }

    public String getUnsupportedUdf() {
        return unsupportedUdf;
    }

    public void setUnsupportedUdf(String unsupportedUdf) {
        this.unsupportedUdf = unsupportedUdf;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
