/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

@Getter
public class ListFunctionNamesRequest {
    private String instanceId;
    private String catalogName;
    private String databaseName;
    private String functionPattern;

    public ListFunctionNamesRequest withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ListFunctionNamesRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public ListFunctionNamesRequest withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public ListFunctionNamesRequest withFunctionPattern(String functionPattern) {
        this.functionPattern = functionPattern;
        return this;
    }
}
