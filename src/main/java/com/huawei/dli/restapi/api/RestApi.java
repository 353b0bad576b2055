/*
 * Maps each DLI operation to one HTTP call. The v1 or v2 helper builds the path from the project
 * id and segments. call turns alternating name/value varargs into query pairs and the token and
 * optional content type into headers. ApiClient.execute then sends the request and decodes the
 * answer into the given type. Only the decoded body comes back; status and headers are dropped,
 * and a non-2xx answer surfaces as ApiException. A null body means none is sent, except that POST
 * and PUT then carry an empty one.
 */
package com.huawei.dli.restapi.api;

import com.google.gson.reflect.TypeToken;
import com.huawei.dli.restapi.ApiClient;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.Pair;
import com.huawei.dli.restapi.model.ClusterInfos;
import com.huawei.dli.restapi.model.CreateClusterRequest;
import com.huawei.dli.restapi.model.CreateFlinkJarJobRequest;
import com.huawei.dli.restapi.model.CreateFlinkJobTemplateRequest;
import com.huawei.dli.restapi.model.CreateTsdbReq;
import com.huawei.dli.restapi.model.CreateTsdbResp;
import com.huawei.dli.restapi.model.DatabaseInfo;
import com.huawei.dli.restapi.model.DatabaseResult;
import com.huawei.dli.restapi.model.DeleteJobInBatchRequest;
import com.huawei.dli.restapi.model.FlinkJobApigSinksResponse;
import com.huawei.dli.restapi.model.FlinkJobExecutePlanResponse;
import com.huawei.dli.restapi.model.FlinkJobTemplateCreateResponse;
import com.huawei.dli.restapi.model.FlinkJobTemplateDeleteResponse;
import com.huawei.dli.restapi.model.FlinkJobTemplateListResponse;
import com.huawei.dli.restapi.model.GetFlinkJobDetailResponse;
import com.huawei.dli.restapi.model.GetFlinkJobsMetricsBody;
import com.huawei.dli.restapi.model.GetTsdbByIdResp;
import com.huawei.dli.restapi.model.GetTsdbListResp;
import com.huawei.dli.restapi.model.GlobalBatchResponse;
import com.huawei.dli.restapi.model.GlobalResponse;
import com.huawei.dli.restapi.model.JobListResult;
import com.huawei.dli.restapi.model.JobProgressResult;
import com.huawei.dli.restapi.model.JobStatusResponse;
import com.huawei.dli.restapi.model.JobUpdateResponse;
import com.huawei.dli.restapi.model.MessageInfo;
import com.huawei.dli.restapi.model.ObsBuckets;
import com.huawei.dli.restapi.model.PartitionResult;
import com.huawei.dli.restapi.model.PkgResourceInfo;
import com.huawei.dli.restapi.model.PkgResourceRequest;
import com.huawei.dli.restapi.model.QueryFlinkJobListResponse;
import com.huawei.dli.restapi.model.QueryFlinkJobMetricsResponse;
import com.huawei.dli.restapi.model.QueueActionRequest;
import com.huawei.dli.restapi.model.QueueActionResponse;
import com.huawei.dli.restapi.model.QueueInfo;
import com.huawei.dli.restapi.model.QueueResult;
import com.huawei.dli.restapi.model.ResourceInfos;
import com.huawei.dli.restapi.model.ResourceMsg;
import com.huawei.dli.restapi.model.ResponseInfo;
import com.huawei.dli.restapi.model.ResponseJobInfo;
import com.huawei.dli.restapi.model.ResponseQueueInfo;
import com.huawei.dli.restapi.model.RunFlinkJobRequest;
import com.huawei.dli.restapi.model.SQLJobRequest;
import com.huawei.dli.restapi.model.SessionInfo;
import com.huawei.dli.restapi.model.SessionInfos;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.restapi.model.StatusResult;
import com.huawei.dli.restapi.model.StopFlinkJobRequest;
import com.huawei.dli.restapi.model.SubmitFlinkSqlJobRequest;
import com.huawei.dli.restapi.model.UpdateFlinkJarJobRequest;
import com.huawei.dli.restapi.model.UpdateFlinkJobTemplateRequest;
import com.huawei.dli.restapi.model.UpdateFlinkSqlJobRequest;
import com.huawei.dli.restapi.model.UpdateResourceOwner;
import com.huawei.dli.restapi.model.UpdateTsdbReq;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DLI REST operations. Paths are relative to the ApiClient's base path; the token, when not
 * null, goes out as X-Auth-Token; null query values are left out.
 */
public class RestApi {
    /**
     * Gson needs a TypeToken to keep the element type of the list; with List.class alone it would
     * decode each element as a map. The three batch Flink operations share it.
     */
    private static final Type BATCH_RESPONSES = new TypeToken<List<GlobalBatchResponse>>() { }.getType();

    /**
     * Every operation of this instance goes through this client, so its base path, HTTP client and
     * authentications apply to all of them.
     */
    private ApiClient apiClient;

    public RestApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Example: v1("p", "/queues", "q 1") gives /v1.0/p/queues/q%201.
     */
    private static String v1(String projectId, Object... segments) {
        return path("/v1.0/", projectId, segments);
    }

    /**
     * Same scheme under /v2.0/, used by the resource and Spark batch operations.
     */
    private static String v2(String projectId, Object... segments) {
        return path("/v2.0/", projectId, segments);
    }

    /**
     * Example: path("/v1.0/", "p", "/jobs", "a/b", "/status") gives /v1.0/p/jobs/a%2Fb/status, so
     * a slash inside an id stays within one segment. Segments go through String.valueOf, so a Long
     * id becomes its decimal text and a null segment becomes the text null.
     */
    private static String path(String version, String projectId, Object... segments) {
        StringBuilder sb = new StringBuilder(version).append(escape(projectId));
        for (Object segment : segments) {
            // literal parts start with '/', parameters (names, ids) are escaped
            String str = String.valueOf(segment);
            // Literal parts must carry their own leading slash; a parameter gets one added after
            // escaping.
            sb.append(str.startsWith("/") ? str : "/" + escape(str));
        }
        return sb.toString();
    }

    private static String escape(String str) {
        try {
            // URLEncoder does form encoding, which turns spaces into '+'. A literal '+' is already
            // encoded as %2B, so this replace only changes spaces, giving the %20 a path needs.
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * query holds alternating names and values. For example, ("offset", 0, "limit", null) yields
     * only offset=0. An odd count reads past the end and throws ArrayIndexOutOfBoundsException.
     * Values go through String.valueOf, so a Boolean becomes true or false.
     */
    private <T> T call(String method, String path, String token, String contentType, Object body, Type type,
        Object... query) throws ApiException {
        List<Pair> queryParams = new ArrayList<>();
        for (int i = 0; i < query.length; i += 2) {
            // A null value drops its name too, so an optional filter that is not given is absent
            // from the URL rather than sent empty.
            if (query[i + 1] != null) {
                queryParams.add(new Pair((String) query[i], String.valueOf(query[i + 1])));
            }
        }
        // A new mutable map per call. ApiClient hands this same map to each registered
        // Authentication before copying it onto the request as headers.
        Map<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("X-Auth-Token", token);
        }
        if (contentType != null) {
            // ApiClient uses this value as the media type of the serialized body in place of the
            // JSON default, and also sends it as a header.
            headers.put("Content-Type", contentType);
        }
        // An empty 2xx body or a null type yields null here.
        return apiClient.<T>execute(method, path, queryParams, headers, body, type).getData();
    }

    /**
     * A GET never carries a body or a Content-Type header.
     */
    private <T> T get(String path, String token, Type type, Object... query) throws ApiException {
        return call("GET", path, token, null, null, type, query);
    }

    // queues

    public QueueResult listAllQueues(String projectId, String xAuthToken, String queueType) throws ApiException {
        // A null queueType lists queues without the queue_type filter.
        return get(v1(projectId, "/queues"), xAuthToken, QueueResult.class, "queue_type", queueType);
    }

    public ResponseQueueInfo createQueue(String projectId, QueueInfo body, String xAuthToken) throws ApiException {
        return call("POST", v1(projectId, "/queues"), xAuthToken, null, body, ResponseQueueInfo.class);
    }

    public ResponseInfo deleteQueue(String projectId, String queueName, String xAuthToken) throws ApiException {
        // The queue name is escaped as one path segment, so a name with spaces or slashes stays
        // intact.
        return call("DELETE", v1(projectId, "/queues", queueName), xAuthToken, null, null, ResponseInfo.class);
    }

    public QueueActionResponse queueAction(String projectId, String queueName, QueueActionRequest body,
        String xAuthToken) throws ApiException {
        // Gives /v1.0/{project}/queues/{escaped name}/action; the body is sent as snake_case JSON.
        return call("PUT", v1(projectId, "/queues", queueName, "/action"), xAuthToken, null, body,
            QueueActionResponse.class);
    }

    // databases

    public ResponseInfo createDatabase(String projectId, DatabaseInfo body, String xAuthToken) throws ApiException {
        return call("POST", v1(projectId, "/databases"), xAuthToken, null, body, ResponseInfo.class);
    }

    public DatabaseResult listAllDatabases(String projectId, String xAuthToken) throws ApiException {
        return get(v1(projectId, "/databases"), xAuthToken, DatabaseResult.class);
    }

    public PartitionResult showPartitions(String projectId, String databaseName, String tableName, String xAuthToken,
        Integer offset, Integer limit) throws ApiException {
        // offset and limit are boxed Integers, so passing null leaves them out and the server's
        // own paging applies.
        return get(v1(projectId, "/databases", databaseName, "/tables", tableName, "/partitions"), xAuthToken,
            PartitionResult.class, "offset", offset, "limit", limit);
    }

    // SQL jobs

    public ResponseJobInfo execute(String projectId, SQLJobRequest body, String xAuthToken) throws ApiException {
        // Unrelated to ApiClient.execute despite the shared name; posts the SQL job request to
        // jobs/submit-job.
        return call("POST", v1(projectId, "/jobs/submit-job"), xAuthToken, null, body, ResponseJobInfo.class);
    }

    public ResponseJobInfo checkSQL(String projectId, SQLJobRequest body, String xAuthToken) throws ApiException {
        // Takes the same request type as execute but sends it to check-sql.
        return call("POST", v1(projectId, "/jobs/check-sql"), xAuthToken, null, body, ResponseJobInfo.class);
    }

    public StatusResult getJobStatus(String projectId, String jobId, String xAuthToken) throws ApiException {
        return get(v1(projectId, "/jobs", jobId, "/status"), xAuthToken, StatusResult.class);
    }

    public JobProgressResult getJobProgress(String projectId, String jobId, String xAuthToken) throws ApiException {
        return get(v1(projectId, "/jobs", jobId, "/progress"), xAuthToken, JobProgressResult.class);
    }

    public ResponseInfo cancelJob(String projectId, String jobId, String xAuthToken) throws ApiException {
        // Cancelling is a DELETE on the job's own path, with no body.
        return call("DELETE", v1(projectId, "/jobs", jobId), xAuthToken, null, null, ResponseInfo.class);
    }

    public JobListResult listAllJobs(String projectId, String xAuthToken, Integer pageSize, Integer currentPage,
        Long start, Long end, String jobType, String tags, String queueName, String owner, String jobStatus,
        String order) throws ApiException {
        // Query names are sent exactly as written, mixing hyphens (page-size) and underscores
        // (queue_name), so respelling one changes the wire request. start and end are Longs sent
        // as decimal text.
        return get(v1(projectId, "/jobs"), xAuthToken, JobListResult.class, "page-size", pageSize,
            "current-page", currentPage, "start", start, "end", end, "job-type", jobType, "tags", tags,
            "queue_name", queueName, "owner", owner, "job-status", jobStatus, "order", order);
    }

    public JobListResult listSqlJobs(String projectId, String xAuthToken, Integer pageSize, Integer currentPage,
        String tags) throws ApiException {
        // Same path as listAllJobs, with only paging and tags; the other filters are never sent.
        return get(v1(projectId, "/jobs"), xAuthToken, JobListResult.class, "page-size", pageSize,
            "current-page", currentPage, "tags", tags);
    }

    // clusters

    public GlobalResponse createCluster(String projectId, String xAuthToken, CreateClusterRequest body,
        String contentType) throws ApiException {
        // A null contentType keeps the JSON default media type for the body.
        return call("POST", v1(projectId, "/clusters"), xAuthToken, contentType, body, GlobalResponse.class);
    }

    public ClusterInfos listCluster(String projectId, String xAuthToken) throws ApiException {
        return get(v1(projectId, "/clusters"), xAuthToken, ClusterInfos.class);
    }

    public GlobalResponse deleteCluster(String projectId, String clusterName, String xAuthToken)
        throws ApiException {
        // DELETE without a body sends no content, and no Content-Type unless given.
        return call("DELETE", v1(projectId, "/clusters", clusterName), xAuthToken, null, null,
            GlobalResponse.class);
    }

    // resources

    public ResourceMsg uploadResources(String projectId, PkgResourceRequest body, String xAuthToken,
        String contentType) throws ApiException {
        // v2 path. contentType, when given, replaces the JSON media type of the serialized body.
        return call("POST", v2(projectId, "/resources"), xAuthToken, contentType, body, ResourceMsg.class);
    }

    public PkgResourceInfo getResourceInfo(String projectId, String resourceName, String group, String xAuthToken)
        throws ApiException {
        // A null group is omitted from the query.
        return get(v2(projectId, "/resources", resourceName), xAuthToken, PkgResourceInfo.class, "group", group);
    }

    public ResourceInfos listResources(String projectId, String xAuthToken, String kind) throws ApiException {
        return get(v2(projectId, "/resources"), xAuthToken, ResourceInfos.class, "kind", kind);
    }

    public GlobalResponse deleteResource(String projectId, String resourceName, String group, String xAuthToken)
        throws ApiException {
        // A DELETE can still carry query parameters; they follow the type argument in call's
        // varargs.
        return call("DELETE", v2(projectId, "/resources", resourceName), xAuthToken, null, null,
            GlobalResponse.class, "group", group);
    }

    public GlobalResponse alertResourceOrGroupOwner(String projectId, UpdateResourceOwner body, String xAuthToken)
        throws ApiException {
        // "/resources/owner" starts with a slash, so it is used literally and its inner slash is
        // kept.
        return call("PUT", v2(projectId, "/resources/owner"), xAuthToken, null, body, GlobalResponse.class);
    }

    // Spark batch jobs

    public SessionInfo createBatch(String projectId, Object body, String xAuthToken, String contentType)
        throws ApiException {
        // body is any object Gson can serialize. The snake_case naming policy renames fields of
        // classes but leaves the keys of a Map as given.
        return call("POST", v2(projectId, "/batches"), xAuthToken, contentType, body, SessionInfo.class);
    }

    public SessionState getBatchState(String projectId, String batchId, String xAuthToken) throws ApiException {
        return get(v2(projectId, "/batches", batchId, "/state"), xAuthToken, SessionState.class);
    }

    public SessionLog getBatchLog(String projectId, String batchId, String xAuthToken, int from, int size,
        String type, int index) throws ApiException {
        // from, size and index are primitive ints, boxed and never null, so they are always sent;
        // only type can be left out.
        return get(v2(projectId, "/batches", batchId, "/log"), xAuthToken, SessionLog.class, "from", from,
            "size", size, "type", type, "index", index);
    }

    public MessageInfo delBatch(String projectId, String batchId, String xAuthToken) throws ApiException {
        // Deleting a batch is a DELETE on its escaped id, decoded as MessageInfo rather than
        // GlobalResponse.
        return call("DELETE", v2(projectId, "/batches", batchId), xAuthToken, null, null, MessageInfo.class);
    }

    public SessionInfos getBatchList(String projectId, String xAuthToken, String clusterName, int from, int size)
        throws ApiException {
        // cluster_name is omitted when null; from and size are always sent.
        return get(v2(projectId, "/batches"), xAuthToken, SessionInfos.class, "cluster_name", clusterName,
            "from", from, "size", size);
    }

    // OBS authorisation

    public GlobalResponse authorizeBucket(String projectId, ObsBuckets body, String xAuthToken) throws ApiException {
        // The two-level literal "/dli/obs-authorize" is appended unescaped.
        return call("POST", v1(projectId, "/dli/obs-authorize"), xAuthToken, null, body, GlobalResponse.class);
    }

    // Flink jobs

    public JobStatusResponse submitFlinkSqlJob(String projectId, SubmitFlinkSqlJobRequest body, String xAuthToken)
        throws ApiException {
        // Creates the job with a POST; the answer type is shared with submitFlinkJarJob.
        return call("POST", v1(projectId, "/streaming/sql-jobs"), xAuthToken, null, body, JobStatusResponse.class);
    }

    public JobUpdateResponse updateFlinkSqlJob(String projectId, Long jobId, UpdateFlinkSqlJobRequest body,
        String xAuthToken) throws ApiException {
        // jobId is a Long written as decimal text; a null id becomes the path segment null.
        return call("PUT", v1(projectId, "/streaming/sql-jobs", jobId), xAuthToken, null, body,
            JobUpdateResponse.class);
    }

    public JobStatusResponse submitFlinkJarJob(String projectId, CreateFlinkJarJobRequest body, String xAuthToken)
        throws ApiException {
        // Jar jobs use the flink-jobs collection, while SQL jobs use sql-jobs.
        return call("POST", v1(projectId, "/streaming/flink-jobs"), xAuthToken, null, body,
            JobStatusResponse.class);
    }

    public JobUpdateResponse updateFlinkJarJob(String projectId, Long jobId, UpdateFlinkJarJobRequest body,
        String xAuthToken) throws ApiException {
        // Update is a PUT on the job's path under flink-jobs.
        return call("PUT", v1(projectId, "/streaming/flink-jobs", jobId), xAuthToken, null, body,
            JobUpdateResponse.class);
    }

    public QueryFlinkJobMetricsResponse getFlinkJobsMetrics(String projectId, GetFlinkJobsMetricsBody body,
        String xAuthToken) throws ApiException {
        // A POST with the job list in the body, not a GET with query parameters.
        return call("POST", v1(projectId, "/streaming/jobs/metrics"), xAuthToken, null, body,
            QueryFlinkJobMetricsResponse.class);
    }

    public QueryFlinkJobListResponse getFlinkJobs(String projectId, String xAuthToken, String name, String status,
        String queueName, Boolean showDetail, Long offset, Integer limit, String order, Long rootJobId,
        String userName, String jobType, String showJobType) throws ApiException {
        // Up to twelve optional filters; each null one is dropped, and showDetail goes out as true
        // or false.
        return get(v1(projectId, "/streaming/jobs"), xAuthToken, QueryFlinkJobListResponse.class, "name", name,
            "status", status, "queue_name", queueName, "show_detail", showDetail, "offset", offset, "limit", limit,
            "order", order, "root_job_id", rootJobId, "user_name", userName, "job_type", jobType,
            "show_job_type", showJobType);
    }

    public GetFlinkJobDetailResponse getFlinkJobDetail(String projectId, Long jobId, String xAuthToken)
        throws ApiException {
        // Detail of one job by id under the shared streaming/jobs path.
        return get(v1(projectId, "/streaming/jobs", jobId), xAuthToken, GetFlinkJobDetailResponse.class);
    }

    public GlobalResponse deleteJob(String projectId, Long jobId, String xAuthToken) throws ApiException {
        // Removes one job by id through a DELETE; deleteFlinkJob below removes several through a
        // POST.
        return call("DELETE", v1(projectId, "/streaming/jobs", jobId), xAuthToken, null, null,
            GlobalResponse.class);
    }

    public List<GlobalBatchResponse> deleteFlinkJob(String projectId, DeleteJobInBatchRequest body,
        String xAuthToken) throws ApiException {
        // The answer is decoded as a JSON array into the list type.
        return call("POST", v1(projectId, "/streaming/jobs/delete"), xAuthToken, null, body, BATCH_RESPONSES);
    }

    public List<GlobalBatchResponse> runFlinkJob(String projectId, RunFlinkJobRequest body, String xAuthToken)
        throws ApiException {
        // Like deleteFlinkJob, a POST whose body names the jobs, decoded as a list.
        return call("POST", v1(projectId, "/streaming/jobs/run"), xAuthToken, null, body, BATCH_RESPONSES);
    }

    public List<GlobalBatchResponse> stopFlinkJob(String projectId, StopFlinkJobRequest body, String xAuthToken)
        throws ApiException {
        // Same batch shape as runFlinkJob, sent to the stop action.
        return call("POST", v1(projectId, "/streaming/jobs/stop"), xAuthToken, null, body, BATCH_RESPONSES);
    }

    public FlinkJobExecutePlanResponse getFlinkJobExecuteGraph(String projectId, Long jobId, String xAuthToken)
        throws ApiException {
        // Execution graph of one job, by id.
        return get(v1(projectId, "/streaming/jobs", jobId, "/execute-graph"), xAuthToken,
            FlinkJobExecutePlanResponse.class);
    }

    public FlinkJobApigSinksResponse getFlinkApigSinks(String projectId, Long jobId, String xAuthToken)
        throws ApiException {
        // Same id path as the execution graph, ending in apig-sinks.
        return get(v1(projectId, "/streaming/jobs", jobId, "/apig-sinks"), xAuthToken,
            FlinkJobApigSinksResponse.class);
    }

    // Flink job templates

    public FlinkJobTemplateListResponse getFlinkJobTemplates(String projectId, String xAuthToken, Long offset,
        Integer limit, String order) throws ApiException {
        // offset is a Long and limit an Integer; both are dropped when null.
        return get(v1(projectId, "/streaming/job-templates"), xAuthToken, FlinkJobTemplateListResponse.class,
            "offset", offset, "limit", limit, "order", order);
    }

    public FlinkJobTemplateCreateResponse createFlinkJobTemplate(String projectId,
        CreateFlinkJobTemplateRequest body, String xAuthToken) throws ApiException {
        // Template creation is a POST on the collection path.
        return call("POST", v1(projectId, "/streaming/job-templates"), xAuthToken, null, body,
            FlinkJobTemplateCreateResponse.class);
    }

    public GlobalResponse updateFlinkJobTemplate(String projectId, Long templateId,
        UpdateFlinkJobTemplateRequest body, String xAuthToken) throws ApiException {
        // Update is a PUT on the template's id path.
        return call("PUT", v1(projectId, "/streaming/job-templates", templateId), xAuthToken, null, body,
            GlobalResponse.class);
    }

    public FlinkJobTemplateDeleteResponse deleteFlinkJobTemplate(String projectId, Long templateId,
        String xAuthToken) throws ApiException {
        // Deletion decodes into its own response type, not GlobalResponse.
        return call("DELETE", v1(projectId, "/streaming/job-templates", templateId), xAuthToken, null, null,
            FlinkJobTemplateDeleteResponse.class);
    }

    // tsdb instances

    public CreateTsdbResp createTsdb(CreateTsdbReq body, String projectId, String xAuthToken) throws ApiException {
        // Unlike the other operations, the body comes before projectId, so callers must keep this
        // argument order.
        return call("POST", v1(projectId, "/tsdbs"), xAuthToken, null, body, CreateTsdbResp.class);
    }

    public GlobalResponse deleteTsdb(String projectId, String tsdbId, String xAuthToken) throws ApiException {
        // tsdbId is a String here but a Long in getTsdbById; either way it becomes one escaped
        // path segment.
        return call("DELETE", v1(projectId, "/tsdbs", tsdbId), xAuthToken, null, null, GlobalResponse.class);
    }

    public GetTsdbByIdResp getTsdbById(String projectId, Long tsdbId, String xAuthToken) throws ApiException {
        return get(v1(projectId, "/tsdbs", tsdbId), xAuthToken, GetTsdbByIdResp.class);
    }

    public GetTsdbListResp getTsdbList(String projectId, Integer offset, Integer limit, String xAuthToken)
        throws ApiException {
        // Paging parameters are optional and dropped when null.
        return get(v1(projectId, "/tsdbs"), xAuthToken, GetTsdbListResp.class, "offset", offset, "limit", limit);
    }

    public GlobalResponse updateTsdb(String projectId, String tsdbId, UpdateTsdbReq body, String xAuthToken)
        throws ApiException {
        // Update is a PUT on the instance's id path.
        return call("PUT", v1(projectId, "/tsdbs", tsdbId), xAuthToken, null, body, GlobalResponse.class);
    }
}
