/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

@Getter
public class ListPartitionNamesRequest {
    private String instanceId;
    private String catalogName;
    private String databaseName;
    private String tableName;
    private Integer limit;
    private String marker;

    public ListPartitionNamesRequest withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ListPartitionNamesRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public ListPartitionNamesRequest withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public ListPartitionNamesRequest withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public ListPartitionNamesRequest withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public ListPartitionNamesRequest withMarker(String marker) {
        this.marker = marker;
        return this;
    }
}
