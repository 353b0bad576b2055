/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

public class CreateSqlJobRequestBody {
    private String sql;
    private String currentdb;
    private String currentCatalog;
    private String queueName;
    private List<String> conf;
    private List<Tag> tags;
    private EngineTypeEnum engineType;

    public enum EngineTypeEnum {
        SPARK("spark"), HIVE("hive"), HETUENGINE("hetuEngine");

        private final String value;

        EngineTypeEnum(String value) {
            this.value = value;
        }

        /** Matches the wire value ignoring case; null for an unknown one. */
        public static EngineTypeEnum fromValue(String value) {
            for (EngineTypeEnum type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public CreateSqlJobRequestBody withSql(String sql) {
        this.sql = sql;
        return this;
    }

    public CreateSqlJobRequestBody withCurrentdb(String currentdb) {
        this.currentdb = currentdb;
        return this;
    }

    public void setCurrentCatalog(String currentCatalog) {
        this.currentCatalog = currentCatalog;
    }

    public CreateSqlJobRequestBody withQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public CreateSqlJobRequestBody withConf(List<String> conf) {
        this.conf = conf;
        return this;
    }

    public CreateSqlJobRequestBody withTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public CreateSqlJobRequestBody withEngineType(EngineTypeEnum engineType) {
        this.engineType = engineType;
        return this;
    }
}
