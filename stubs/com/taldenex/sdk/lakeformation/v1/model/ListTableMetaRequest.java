/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

import java.util.List;

@Getter
public class ListTableMetaRequest {
    private String instanceId;
    private String catalogName;
    private String databaseNamePattern;
    private String tableNamePattern;
    private List<TableTypesEnum> tableTypes;
    private Integer limit;
    private String marker;

    public enum TableTypesEnum {
        MANAGED_TABLE, EXTERNAL_TABLE, VIRTUAL_VIEW, MATERIALIZED_VIEW
    }

    public ListTableMetaRequest withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ListTableMetaRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public ListTableMetaRequest withDatabaseNamePattern(String databaseNamePattern) {
        this.databaseNamePattern = databaseNamePattern;
        return this;
    }

    public ListTableMetaRequest withTableNamePattern(String tableNamePattern) {
        this.tableNamePattern = tableNamePattern;
        return this;
    }

    public ListTableMetaRequest withTableTypes(List<TableTypesEnum> tableTypes) {
        this.tableTypes = tableTypes;
        return this;
    }

    public ListTableMetaRequest withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public ListTableMetaRequest withMarker(String marker) {
        this.marker = marker;
        return this;
    }
}
