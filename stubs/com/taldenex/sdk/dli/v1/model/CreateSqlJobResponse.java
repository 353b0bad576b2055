/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;

@Getter
public class CreateSqlJobResponse {
    private Boolean isSuccess;
    private String message;
    private String jobId;
    private JobTypeEnum jobType;
    private String jobMode;

    /** The job type as the service names it (DDL, QUERY, INSERT, ...); any value is kept. */
    public static final class JobTypeEnum {
        private final String value;

        private JobTypeEnum(String value) {
            this.value = value;
        }

        @JsonCreator
        public static JobTypeEnum fromValue(String value) {
            return value == null ? null : new JobTypeEnum(value);
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
