/*
 * Stand-in for the vendor's v3 DLI client (com.taldenex.sdk.dli.v1): the calls the program makes, each an invoker
 * whose invoke() sends the HTTPS request through HcClient.
 */
package com.taldenex.sdk.dli.v1;

import com.taldenex.sdk.core.ClientBuilder;
import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.http.HttpRequestDef;
import com.taldenex.sdk.core.invoker.SyncInvoker;
import com.taldenex.sdk.dli.v1.model.CreateSqlJobRequest;
import com.taldenex.sdk.dli.v1.model.CreateSqlJobResponse;
import com.taldenex.sdk.dli.v1.model.ExportSqlJobResultRequest;
import com.taldenex.sdk.dli.v1.model.ExportSqlJobResultResponse;
import com.taldenex.sdk.dli.v1.model.ListCatalogsRequest;
import com.taldenex.sdk.dli.v1.model.ListCatalogsResponse;
import com.taldenex.sdk.dli.v1.model.PreviewSqlJobResultRequest;
import com.taldenex.sdk.dli.v1.model.PreviewSqlJobResultResponse;
import com.taldenex.sdk.dli.v1.model.ShowCatalogRequest;
import com.taldenex.sdk.dli.v1.model.ShowCatalogResponse;
import com.taldenex.sdk.dli.v1.model.ShowSqlJobStatusRequest;
import com.taldenex.sdk.dli.v1.model.ShowSqlJobStatusResponse;

public class DliClient {
    private static final HttpRequestDef<ListCatalogsRequest, ListCatalogsResponse> LIST_CATALOGS =
        HttpRequestDef.<ListCatalogsRequest, ListCatalogsResponse>of("GET", "/v3/{project_id}/catalogs",
                ListCatalogsResponse.class)
            .withQueryParam("offset", ListCatalogsRequest::getOffset)
            .withQueryParam("limit", ListCatalogsRequest::getLimit);
    private static final HttpRequestDef<ShowCatalogRequest, ShowCatalogResponse> SHOW_CATALOG =
        HttpRequestDef.<ShowCatalogRequest, ShowCatalogResponse>of("GET", "/v3/{project_id}/catalogs/{catalog_name}",
                ShowCatalogResponse.class)
            .withPathParam("catalog_name", ShowCatalogRequest::getCatalogName);
    private static final HttpRequestDef<CreateSqlJobRequest, CreateSqlJobResponse> CREATE_SQL_JOB =
        HttpRequestDef.<CreateSqlJobRequest, CreateSqlJobResponse>of("POST", "/v1.0/{project_id}/jobs/submit-job",
                CreateSqlJobResponse.class)
            .withBody(CreateSqlJobRequest::getBody);
    private static final HttpRequestDef<ShowSqlJobStatusRequest, ShowSqlJobStatusResponse> SHOW_SQL_JOB_STATUS =
        HttpRequestDef.<ShowSqlJobStatusRequest, ShowSqlJobStatusResponse>of("GET",
                "/v1.0/{project_id}/jobs/{job_id}/status", ShowSqlJobStatusResponse.class)
            .withPathParam("job_id", ShowSqlJobStatusRequest::getJobId);
    private static final HttpRequestDef<PreviewSqlJobResultRequest, PreviewSqlJobResultResponse> PREVIEW_SQL_JOB_RESULT =
        HttpRequestDef.<PreviewSqlJobResultRequest, PreviewSqlJobResultResponse>of("GET",
                "/v1.0/{project_id}/jobs/{job_id}/preview", PreviewSqlJobResultResponse.class)
            .withPathParam("job_id", PreviewSqlJobResultRequest::getJobId)
            .withQueryParam("queue-name", PreviewSqlJobResultRequest::getQueueName);
    private static final HttpRequestDef<ExportSqlJobResultRequest, ExportSqlJobResultResponse> EXPORT_SQL_JOB_RESULT =
        HttpRequestDef.<ExportSqlJobResultRequest, ExportSqlJobResultResponse>of("POST",
                "/v1.0/{project_id}/jobs/{job_id}/export-result", ExportSqlJobResultResponse.class)
            .withPathParam("job_id", ExportSqlJobResultRequest::getJobId)
            .withBody(ExportSqlJobResultRequest::getBody);

    private final HcClient hcClient;

    public DliClient(HcClient hcClient) {
        this.hcClient = hcClient;
    }

    public static ClientBuilder<DliClient> newBuilder() {
        return new ClientBuilder<>(DliClient::new);
    }

    public SyncInvoker<ListCatalogsRequest, ListCatalogsResponse> listCatalogsInvoker(ListCatalogsRequest request) {
        return new SyncInvoker<>(request, LIST_CATALOGS, hcClient);
    }

    public SyncInvoker<ShowCatalogRequest, ShowCatalogResponse> showCatalogInvoker(ShowCatalogRequest request) {
        return new SyncInvoker<>(request, SHOW_CATALOG, hcClient);
    }

    public SyncInvoker<CreateSqlJobRequest, CreateSqlJobResponse> createSqlJobInvoker(CreateSqlJobRequest request) {
        return new SyncInvoker<>(request, CREATE_SQL_JOB, hcClient);
    }

    public SyncInvoker<ShowSqlJobStatusRequest, ShowSqlJobStatusResponse> showSqlJobStatusInvoker(
        ShowSqlJobStatusRequest request) {
        return new SyncInvoker<>(request, SHOW_SQL_JOB_STATUS, hcClient);
    }

    public SyncInvoker<PreviewSqlJobResultRequest, PreviewSqlJobResultResponse> previewSqlJobResultInvoker(
        PreviewSqlJobResultRequest request) {
        return new SyncInvoker<>(request, PREVIEW_SQL_JOB_RESULT, hcClient);
    }

    public SyncInvoker<ExportSqlJobResultRequest, ExportSqlJobResultResponse> exportSqlJobResultInvoker(
        ExportSqlJobResultRequest request) {
        return new SyncInvoker<>(request, EXPORT_SQL_JOB_RESULT, hcClient);
    }
}
