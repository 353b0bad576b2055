/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

@Getter
public class ListTablesRequest {
    private String instanceId;
    private String catalogName;
    private String databaseName;
    private String tableNamePattern;
    private Integer limit;
    private String marker;

    public ListTablesRequest withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ListTablesRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public ListTablesRequest withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public ListTablesRequest withTableNamePattern(String tableNamePattern) {
        this.tableNamePattern = tableNamePattern;
        return this;
    }

    public ListTablesRequest withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public ListTablesRequest withMarker(String marker) {
        this.marker = marker;
        return this;
    }
}
