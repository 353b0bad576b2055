/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

import java.util.List;
import java.util.Map;

@Getter
public class PreviewSqlJobResultResponse {
    private Boolean isSuccess;
    private String message;
    private List<Map<String, String>> schema;
    private List<List<Object>> rows;
}
