/*
 * Stand-in for the vendor's v3 LakeFormation client (com.taldenex.sdk.lakeformation.v1): the listing calls the
 * program makes, each an HTTPS request through HcClient (ServiceResponseException on a non-2xx answer).
 */
package com.taldenex.sdk.lakeformation.v1;

import com.taldenex.sdk.core.ClientBuilder;
import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.http.HttpRequestDef;
import com.taldenex.sdk.lakeformation.v1.model.ListDatabaseNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListDatabaseNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListFunctionNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListFunctionNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListPartitionNamesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListPartitionNamesResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListTableMetaRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListTableMetaResponse;
import com.taldenex.sdk.lakeformation.v1.model.ListTablesRequest;
import com.taldenex.sdk.lakeformation.v1.model.ListTablesResponse;

public class LakeFormationClient {
    private static final String CATALOG = "/v1/{project_id}/instances/{instance_id}/catalogs/{catalog_name}";

    private static final HttpRequestDef<ListDatabaseNamesRequest, ListDatabaseNamesResponse> LIST_DATABASE_NAMES =
        HttpRequestDef.<ListDatabaseNamesRequest, ListDatabaseNamesResponse>of("GET",
                CATALOG + "/databases/names", ListDatabaseNamesResponse.class)
            .withPathParam("instance_id", ListDatabaseNamesRequest::getInstanceId)
            .withPathParam("catalog_name", ListDatabaseNamesRequest::getCatalogName)
            .withQueryParam("database_pattern", ListDatabaseNamesRequest::getDatabasePattern);
    private static final HttpRequestDef<ListTableMetaRequest, ListTableMetaResponse> LIST_TABLE_META =
        HttpRequestDef.<ListTableMetaRequest, ListTableMetaResponse>of("GET",
                CATALOG + "/databases/tables", ListTableMetaResponse.class)
            .withPathParam("instance_id", ListTableMetaRequest::getInstanceId)
            .withPathParam("catalog_name", ListTableMetaRequest::getCatalogName)
            .withQueryParam("database_name_pattern", ListTableMetaRequest::getDatabaseNamePattern)
            .withQueryParam("table_name_pattern", ListTableMetaRequest::getTableNamePattern)
            .withQueryParam("table_types", ListTableMetaRequest::getTableTypes)
            .withQueryParam("limit", ListTableMetaRequest::getLimit)
            .withQueryParam("marker", ListTableMetaRequest::getMarker);
    private static final HttpRequestDef<ListTablesRequest, ListTablesResponse> LIST_TABLES =
        HttpRequestDef.<ListTablesRequest, ListTablesResponse>of("GET",
                CATALOG + "/databases/{database_name}/tables", ListTablesResponse.class)
            .withPathParam("instance_id", ListTablesRequest::getInstanceId)
            .withPathParam("catalog_name", ListTablesRequest::getCatalogName)
            .withPathParam("database_name", ListTablesRequest::getDatabaseName)
            .withQueryParam("table_name_pattern", ListTablesRequest::getTableNamePattern)
            .withQueryParam("limit", ListTablesRequest::getLimit)
            .withQueryParam("marker", ListTablesRequest::getMarker);
    private static final HttpRequestDef<ListPartitionNamesRequest, ListPartitionNamesResponse> LIST_PARTITION_NAMES =
        HttpRequestDef.<ListPartitionNamesRequest, ListPartitionNamesResponse>of("GET",
                CATALOG + "/databases/{database_name}/tables/{table_name}/partitions/partition-names",
                ListPartitionNamesResponse.class)
            .withPathParam("instance_id", ListPartitionNamesRequest::getInstanceId)
            .withPathParam("catalog_name", ListPartitionNamesRequest::getCatalogName)
            .withPathParam("database_name", ListPartitionNamesRequest::getDatabaseName)
            .withPathParam("table_name", ListPartitionNamesRequest::getTableName)
            .withQueryParam("limit", ListPartitionNamesRequest::getLimit)
            .withQueryParam("marker", ListPartitionNamesRequest::getMarker);
    private static final HttpRequestDef<ListFunctionNamesRequest, ListFunctionNamesResponse> LIST_FUNCTION_NAMES =
        HttpRequestDef.<ListFunctionNamesRequest, ListFunctionNamesResponse>of("GET",
                CATALOG + "/databases/{database_name}/functions/names", ListFunctionNamesResponse.class)
            .withPathParam("instance_id", ListFunctionNamesRequest::getInstanceId)
            .withPathParam("catalog_name", ListFunctionNamesRequest::getCatalogName)
            .withPathParam("database_name", ListFunctionNamesRequest::getDatabaseName)
            .withQueryParam("function_pattern", ListFunctionNamesRequest::getFunctionPattern);

    private final HcClient hcClient;

    public LakeFormationClient(HcClient hcClient) {
        this.hcClient = hcClient;
    }

    public static ClientBuilder<LakeFormationClient> newBuilder() {
        return new ClientBuilder<>(LakeFormationClient::new);
    }

    public ListDatabaseNamesResponse listDatabaseNames(ListDatabaseNamesRequest request) {
        return hcClient.syncInvokeHttp(request, LIST_DATABASE_NAMES);
    }

    public ListTableMetaResponse listTableMeta(ListTableMetaRequest request) {
        return hcClient.syncInvokeHttp(request, LIST_TABLE_META);
    }

    public ListTablesResponse listTables(ListTablesRequest request) {
        return hcClient.syncInvokeHttp(request, LIST_TABLES);
    }

    public ListPartitionNamesResponse listPartitionNames(ListPartitionNamesRequest request) {
        return hcClient.syncInvokeHttp(request, LIST_PARTITION_NAMES);
    }

    public ListFunctionNamesResponse listFunctionNames(ListFunctionNamesRequest request) {
        return hcClient.syncInvokeHttp(request, LIST_FUNCTION_NAMES);
    }
}
