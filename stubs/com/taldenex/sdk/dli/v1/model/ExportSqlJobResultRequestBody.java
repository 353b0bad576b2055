/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import com.fasterxml.jackson.annotation.JsonValue;

public class ExportSqlJobResultRequestBody {
    private String dataPath;
    private String compress;
    private String dataType;
    private String queueName;
    private ExportModeEnum exportMode;
    private Boolean withColumnHeader;
    private Integer limitNum;
    private String encodingType;

    public enum ExportModeEnum {
        ERRORIFEXISTS("ErrorIfExists");

        private final String value;

        ExportModeEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public ExportSqlJobResultRequestBody withDataPath(String dataPath) {
        this.dataPath = dataPath;
        return this;
    }

    public ExportSqlJobResultRequestBody withCompress(String compress) {
        this.compress = compress;
        return this;
    }

    public ExportSqlJobResultRequestBody withDataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public ExportSqlJobResultRequestBody withQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public ExportSqlJobResultRequestBody withExportMode(ExportModeEnum exportMode) {
        this.exportMode = exportMode;
        return this;
    }

    public ExportSqlJobResultRequestBody withWithColumnHeader(Boolean withColumnHeader) {
        this.withColumnHeader = withColumnHeader;
        return this;
    }

    public ExportSqlJobResultRequestBody withLimitNum(Integer limitNum) {
        this.limitNum = limitNum;
        return this;
    }

    public ExportSqlJobResultRequestBody withEncodingType(String encodingType) {
        this.encodingType = encodingType;
        return this;
    }
}
