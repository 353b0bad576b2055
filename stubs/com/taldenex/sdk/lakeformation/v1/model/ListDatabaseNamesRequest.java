/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

@Getter
public class ListDatabaseNamesRequest {
    private String instanceId;
    private String catalogName;
    private String databasePattern;

    public ListDatabaseNamesRequest withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ListDatabaseNamesRequest withCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public ListDatabaseNamesRequest withDatabasePattern(String databasePattern) {
        this.databasePattern = databasePattern;
        return this;
    }
}
