/* Stand-in for the vendor's v3 LakeFormation client model (com.taldenex.sdk.lakeformation.v1): called members only. */
package com.taldenex.sdk.lakeformation.v1.model;

import lombok.Getter;

import java.util.List;

@Getter
public class ListTableMetaResponse {
    private List<TableMeta> tableMetas;
    private PagedInfo pageInfo;

    @Getter
    public static class TableMeta {
        private String databaseName;
        private String tableName;
    }
}
