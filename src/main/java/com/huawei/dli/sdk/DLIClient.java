/*
 * Wraps two generations of a remote data-analytics API behind one client object. The REST members
 * each fetch the RestApi, project id and token from the shared Authentication, make one call, and
 * turn any ApiException into a DLIException carrying its message, code and response body. The v3
 * members work through DliClient and LakeFormationClient instances that are built lazily, or
 * through SQL jobs built by getSqlJob. Catalog-aware listings route by catalog name: an empty name
 * or "dli" goes to SQL, a catalog whose type is "lakeformation" goes to LakeFormationClient, and
 * anything else is logged and yields an empty list. Listings that return everything loop over
 * fixed-size pages and stop at the first short page.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.api.RestApi;
import com.huawei.dli.restapi.model.ClusterInfo;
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
import com.huawei.dli.restapi.model.GroupResourceInfo;
import com.huawei.dli.restapi.model.JobListInfo;
import com.huawei.dli.restapi.model.JobListResult;
import com.huawei.dli.restapi.model.JobProgressListInfo;
import com.huawei.dli.restapi.model.JobProgressResult;
import com.huawei.dli.restapi.model.JobStatusResponse;
import com.huawei.dli.restapi.model.JobUpdateResponse;
import com.huawei.dli.restapi.model.MessageInfo;
import com.huawei.dli.restapi.model.ModuleResourceInfo;
import com.huawei.dli.restapi.model.ObsBuckets;
import com.huawei.dli.restapi.model.PartitionInfo;
import com.huawei.dli.restapi.model.PartitionListInfo;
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
import com.huawei.dli.restapi.model.StatusResult;
import com.huawei.dli.restapi.model.StopFlinkJobRequest;
import com.huawei.dli.restapi.model.SubmitFlinkSqlJobRequest;
import com.huawei.dli.restapi.model.UpdateFlinkJarJobRequest;
import com.huawei.dli.restapi.model.UpdateFlinkJobTemplateRequest;
import com.huawei.dli.restapi.model.UpdateFlinkSqlJobRequest;
import com.huawei.dli.restapi.model.UpdateResourceOwner;
import com.huawei.dli.restapi.model.UpdateTsdbReq;
import com.huawei.dli.sdk.authentication.Authentication;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.ChargingMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobFilter;
import com.huawei.dli.sdk.common.JobProgressInfo;
import com.huawei.dli.sdk.common.JobProgressResultInfo;
import com.huawei.dli.sdk.common.JobResultInfo;
import com.huawei.dli.sdk.common.JobType;
import com.huawei.dli.sdk.common.SparkJobResultInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.huawei.dli.sdk.common.SqlDialect;
import com.huawei.dli.sdk.common.TableType;
import com.huawei.dli.sdk.meta.FunctionIdentifier;
import com.huawei.dli.sdk.meta.Row;
import com.huawei.dli.sdk.meta.Table;
import com.huawei.dli.sdk.meta.TableIdentifier;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.SchemaUtils;
import com.huawei.dli.sdk.read.ResultSet;
import com.huawei.dli.sdk.util.ApiTemplate;
import com.huawei.dli.sdk.util.SqlUtils;
import com.huawei.dli.sdk.util.V3ClientUtils;
import com.taldenex.sdk.dli.v1.DliClient;
import com.taldenex.sdk.dli.v1.model.Catalog;
import com.taldenex.sdk.dli.v1.model.ListCatalogsRequest;
import com.taldenex.sdk.dli.v1.model.ListCatalogsResponse;
import com.taldenex.sdk.dli.v1.model.ShowCatalogRequest;
import com.taldenex.sdk.dli.v1.model.ShowCatalogResponse;
import com.taldenex.sdk.lakeformation.v1.LakeFormationClient;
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
import com.taldenex.sdk.lakeformation.v1.model.PagedInfo;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Which constructor made an instance decides which half of the class works: REST members need the
 * Authentication built by the two-argument constructor, and v3 members need only DLIInfo.
 */
public class DLIClient {

  /**
   * Page size for the REST job-listing loops; a page returning fewer than 100 entries is treated
   * as the last page.
   */
  private static final int MAX_PAGE_SIZE = 100;
  private static final Logger LOGGER =
      LoggerFactory.getLogger(DLIClient.class);
  /**
   * Connection settings shared by both generations; the v3 client factories and every SQLJob are
   * built from it.
   */
  private final DLIInfo info;
  /**
   * Source of the RestApi, project id and token for every REST call; it is null on instances made
   * by the v3 constructors.
   */
  private final Authentication auth;

  /**
   * Builds the REST authentication from the mode and settings; the v3 fields stay null until a v3
   * getter first runs.
   */
  public DLIClient(AuthenticationMode mode, DLIInfo info) {
    this.info = info;
    auth = new Authentication(mode, info);
  }

  /**
   * Hands the token to Authentication, so every later REST call made through getAuthToken uses it.
   */
  public void setAuthToken(String authToken){
    auth.setAuthToken(authToken);
  }

  public Authentication getAuthentication() {
    return auth;
  }

  public DLIInfo getDLIInfo() {
    return info;
  }

  /**
   * Looked up again on each call rather than cached, so a client swapped in by setConnectTimeout,
   * setReadTimeout or setProxy applies to the next request.
   */
  public RestApi getRestApi() {
    return auth.getRestApi();
  }

  public String getProjectId() {
    return auth.getProjectId();
  }

  /**
   * Each REST wrapper calls this once per request, so the token is read from Authentication at
   * call time.
   */
  public String getAuthToken() throws DLIException {
    return auth.getAuthToken();
  }

  /**
   * newBuilder derives from the current OkHttpClient, so settings made earlier, such as a read
   * timeout, carry over into the replacement; the value is in seconds.
   */
  public void setConnectTimeout(int connectionTimeout){
    OkHttpClient newHttpClient = auth.getRestApi().getApiClient().getHttpClient().newBuilder()
                    .connectTimeout(connectionTimeout, TimeUnit.SECONDS).build();
    auth.getRestApi().getApiClient().setHttpClient(newHttpClient);
  }

  /**
   * Same derive-and-replace step as setConnectTimeout; calling both in either order keeps both
   * timeouts.
   */
  public void setReadTimeout(int readTimeout){
    OkHttpClient newHttpClient = auth.getRestApi().getApiClient().getHttpClient().newBuilder()
                    .readTimeout(readTimeout, TimeUnit.SECONDS).build();
    auth.getRestApi().getApiClient().setHttpClient(newHttpClient);
  }

  public void setProxy(String proxyHost, int proxyPort) {
    auth.setProxy(proxyHost, proxyPort);
  }

  /**
   * Sends one queue action for the named queue. Like the other REST wrappers, it logs an
   * ApiException and rethrows it as a DLIException built from the message, status code and
   * response body, so callers handle a single exception type.
   */
  public QueueActionResponse queueAction(String queueName, QueueActionRequest body)
          throws DLIException {
    try {
      return getRestApi().queueAction(getProjectId(), queueName, body, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Sends the bucket list to the REST authorizeBucket call for this project and returns the
   * service reply unchanged.
   */
  public GlobalResponse authorizeBucket(ObsBuckets obsBuckets)
          throws DLIException {
    try {
      return getRestApi().authorizeBucket(getProjectId(), obsBuckets, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Returns the service reply unchanged; the success log reads the job id from the reply's job.
   */
  public JobStatusResponse submitFlinkSqlJob(SubmitFlinkSqlJobRequest body)
      throws DLIException {

    try {
      JobStatusResponse jobStatusResponse =  getRestApi()
          .submitFlinkSqlJob(getProjectId(), body, getAuthToken());
      LOGGER.info(
          "FlinkSqlJob submit succeed, jobId: " + jobStatusResponse.getJob().getJobId());
      return jobStatusResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * The REST call takes jobId ahead of the body, unlike this method's parameter order.
   */
  public JobUpdateResponse updateFlinkSqlJob(UpdateFlinkSqlJobRequest body, Long jobId)
      throws DLIException {

    try {
      JobUpdateResponse jobUpdateResponse =  getRestApi()
          .updateFlinkSqlJob(getProjectId(), jobId, body, getAuthToken());
      LOGGER.info("FlinkSqlJob update succeed, jobId: " + jobId);
      return jobUpdateResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Forwards to the REST submitFlinkJarJob call, so creating a jar job also submits it.
   */
  public JobStatusResponse createFlinkJarJob(CreateFlinkJarJobRequest body) throws DLIException {

    try {
      JobStatusResponse jobStatusResponse =  getRestApi()
          .submitFlinkJarJob(getProjectId(), body, getAuthToken());
      LOGGER.info(
          "Create flinkJarJob succeed, jobId: " + jobStatusResponse.getJob().getJobId());
      return jobStatusResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  public JobUpdateResponse updateFlinkJarJob(UpdateFlinkJarJobRequest body, Long jobId)
      throws DLIException {

    try {
      JobUpdateResponse jobUpdateResponse =  getRestApi()
          .updateFlinkJarJob(getProjectId(), jobId, body, getAuthToken());
      LOGGER.info("FlinkJarJob update succeed , jobId: " + jobId);
      return jobUpdateResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Passes the metrics request body through as is and returns the service reply.
   */
  public QueryFlinkJobMetricsResponse getFlinkJobsMetrics(GetFlinkJobsMetricsBody body) throws DLIException {
    try {
      return getRestApi().getFlinkJobsMetrics(getProjectId(), body, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Forwards every filter in order, with the token placed second after the project id; the REST
   * layer decides how null filters are sent.
   */
  public QueryFlinkJobListResponse getFlinkJobs(String name, String status, String queueName, Boolean showDetail,
      Long offset, Integer limit, String order, Long rootJobId, String username, String jobType,
      String showJobType) throws DLIException {
    try {
      return getRestApi()
          .getFlinkJobs(getProjectId(), getAuthToken(), name, status, queueName, showDetail, offset, limit, order,
              rootJobId, username, jobType, showJobType);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Returns the detail reply for a single job id without any checks of its own.
   */
  public GetFlinkJobDetailResponse getFlinkJobDetail(Long jobId) throws DLIException {
    try {
      return getRestApi().getFlinkJobDetail(getProjectId(), jobId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Deletes a single job by id and logs the id once the call returns.
   */
  public GlobalResponse deleteJob(Long jobId) throws DLIException {
    try {
      GlobalResponse globalResponse =  getRestApi()
          .deleteJob(getProjectId(),jobId,getAuthToken());
      LOGGER.info("Job is deleted succeed, jobId: " + jobId);
      return globalResponse;

    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Batch operations return one GlobalBatchResponse per job in the request; this wrapper adds
   * nothing but logging.
   */
  public List<GlobalBatchResponse>  deleteFlinkJobInBatch(DeleteJobInBatchRequest body)
      throws DLIException {
    try {
      List<GlobalBatchResponse> globalBatchResponseList =  getRestApi()
          .deleteFlinkJob(getProjectId(),body,getAuthToken());
      LOGGER.info("FlinkJobInBatch delete succeed");
      return globalBatchResponseList;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Starts the jobs named in the request and returns the service's per-job results.
   */
  public List<GlobalBatchResponse>  runFlinkJob(RunFlinkJobRequest body)
          throws DLIException {
    try {
      List<GlobalBatchResponse> globalBatchResponseList =  getRestApi()
              .runFlinkJob(getProjectId(),body,getAuthToken());
      LOGGER.info("FlinkJobs run succeed");
      return globalBatchResponseList;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Passes the request body straight through; stopSingleFlinkJob builds a one-id body for the same
   * call.
   */
  public List<GlobalBatchResponse>  stopFlinkJob(StopFlinkJobRequest body)
          throws DLIException {
    try {
      List<GlobalBatchResponse> globalBatchResponseList =  getRestApi()
              .stopFlinkJob(getProjectId(), body, getAuthToken());
      LOGGER.info("FlinkJob stop succeed");
      return globalBatchResponseList;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Stops one job by wrapping its id in a one-element batch request and returning that batch's
   * only result.
   */
  public GlobalBatchResponse  stopSingleFlinkJob(Long jobId, Boolean isResumeSavepoint)
          throws DLIException {
    try {
      StopFlinkJobRequest body = new StopFlinkJobRequest();
      List<Long> jobIds = new ArrayList<>();
      jobIds.add(jobId);
      body.setJobIds(jobIds);
      // The flag is passed to setTriggerSavepoint, so true asks for a savepoint as part of the
      // stop.
      body.setTriggerSavepoint(isResumeSavepoint);
      List<GlobalBatchResponse> globalBatchResponseList =  getRestApi()
              .stopFlinkJob(getProjectId(), body, getAuthToken());
      LOGGER.info("Single FlinkJob stop succeed, jobId: " + jobId);
      // The batch held a single id, so the first entry is this job's result; an empty reply would
      // throw IndexOutOfBoundsException here instead of DLIException.
      return globalBatchResponseList.get(0);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Returns the execution-plan reply for one job id without inspecting it.
   */
  public FlinkJobExecutePlanResponse  getFlinkJobExecuteGraph(Long jobId)
          throws DLIException {
    try {
      return getRestApi()
              .getFlinkJobExecuteGraph(getProjectId(), jobId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Returns the sink details for one job id as the REST layer parses them.
   */
  public FlinkJobApigSinksResponse getFlinkApigSinks(Long jobId) throws DLIException{
    try {
      return getRestApi().getFlinkApigSinks(getProjectId(), jobId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Offset, limit and order go to the REST call unchanged, so paging is up to the caller.
   */
  public FlinkJobTemplateListResponse getFlinkJobTemplates(Long offset, Integer limit, String order) throws DLIException {
    try {
      return getRestApi()
          .getFlinkJobTemplates(getProjectId(), getAuthToken(), offset, limit, order);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Deletes one template by id and logs the id once the call returns.
   */
  public FlinkJobTemplateDeleteResponse deleteFlinkJobTemplate(Long templateId) throws DLIException {
    try {
      FlinkJobTemplateDeleteResponse flinkJobTemplateDeleteResponse =
          getRestApi().deleteFlinkJobTemplate(getProjectId(),templateId,getAuthToken());
      LOGGER.info("JobTemplate delete succeed, templateId: " + templateId);
      return flinkJobTemplateDeleteResponse;

    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * The success log reads the new id from the reply's template, so the returned object is the same
   * one whose id was logged.
   */
  public FlinkJobTemplateCreateResponse createFlinkJobTemplate(CreateFlinkJobTemplateRequest body) throws DLIException {

    try {
       FlinkJobTemplateCreateResponse flinkJobTemplateCreateResponse =  getRestApi()
          .createFlinkJobTemplate(getProjectId(), body, getAuthToken());
      LOGGER.info(
          "Create flinkJobTemplate succeed, jobTemplateId: " + flinkJobTemplateCreateResponse.getTemplate().getTemplateId());
      return flinkJobTemplateCreateResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * As with job updates, the REST call takes templateId before the body.
   */
  public GlobalResponse updateFlinkJobTemplate(UpdateFlinkJobTemplateRequest body, Long templateId)
      throws DLIException {

    try {
      GlobalResponse globalResponse =  getRestApi()
          .updateFlinkJobTemplate(getProjectId(), templateId, body, getAuthToken());
      LOGGER.info("FlinkJobTemplate update succeed, templateId: " + templateId);
      return globalResponse;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Fetches every queue in one REST call and wraps each QueueInfo in a Queue that holds this
   * client for its own later calls.
   */
  public List<Queue> listAllQueues() throws DLIException {
    List<Queue> queues = new ArrayList<>();
    try {
      // The literal "all" goes to the REST call as its third argument, after the project id and
      // token.
      QueueResult result = getRestApi().listAllQueues(getProjectId(), getAuthToken(), "all");
      // Queue listing reports failure through isSuccess rather than an exception, so it is
      // converted to a DLIException here.
      if (!result.getIsSuccess()) {
        LOGGER.error(result.getMessage());
        throw new DLIException(result.getMessage());
      }
      List<QueueInfo> queueList = result.getQueues();
      for (QueueInfo queueInfo : queueList) {
        // The charging mode arrives as a raw value and goes through ChargingMode.fromValue.
        Queue queue = new Queue(queueInfo.getQueueId(), queueInfo.getQueueName(), queueInfo.getOwner(),
                queueInfo.getCuCount(),queueInfo.getDescription(),queueInfo.getCreateTime(),
        ChargingMode.fromValue(queueInfo.getChargingMode()),this);
        queues.add(queue);
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return queues;
  }

  /**
   * Looks up the queue whose name matches "default", ignoring case.
   */
  public Queue getDefaultQueue() throws DLIException{
    return getQueue("default");
  }

  /**
   * Lists every queue on each call and returns the first whose name matches ignoring case, so
   * "Default" finds "default"; no match throws a DLIException.
   */
  public Queue getQueue(String queueName) throws DLIException{
    List<Queue> queues = listAllQueues();

    for (Queue queue : queues) {
      if (queue.getQueueName().equalsIgnoreCase(queueName)) {
        return queue;
      }
    }
    LOGGER.error("There is no Queue named "+queueName);
    throw new DLIException("There is no Queue named "+queueName);
  }

  /**
   * Creates the queue, then looks it up by name so the returned Queue carries the fields the
   * server fills in, such as id and creation time.
   */
  public Queue createQueue(String queueName, int cuCount, ChargingMode chargingMode, String description)
          throws DLIException{
    try {
      QueueInfo queueInfo = new QueueInfo();
      queueInfo.setQueueName(queueName);
      queueInfo.setCuCount(cuCount);
      // A null chargingMode throws NullPointerException here, before any request is sent.
      queueInfo.setChargingMode(chargingMode.getValue());
      queueInfo.setDescription(description);
      ResponseQueueInfo response = getRestApi().createQueue(getProjectId(), queueInfo, getAuthToken());
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      LOGGER.info("Create queue succeed, queueName: "+queueName);
      // A second round trip; if the new queue is not yet in the listing, getQueue throws even
      // though creation succeeded.
      return getQueue(queueName);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Leaves the description null and reuses the two-argument path.
   */
  public Database createDatabase(String databaseName) throws DLIException {
    return this.createDatabase(databaseName, null);
  }

  /**
   * Like createQueue, this creates and then re-reads through getDatabase, so it costs a create
   * call plus a full database listing.
   */
  public Database createDatabase(String databaseName, String description) throws DLIException{
    DatabaseInfo databaseInfo = new DatabaseInfo();
    databaseInfo.setDatabaseName(databaseName);
    databaseInfo.setDescription(description);
    try {
      ResponseInfo response = getRestApi().createDatabase(getProjectId(), databaseInfo, getAuthToken());
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      LOGGER.info("Create datebase succeed, databaseName: "+databaseName);
      return getDatabase(databaseName);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Same flow as the two-argument overload, with the enterprise project id also set on the
   * request.
   */
  public Database createDatabase(String databaseName, String description,String enterpriseProjectId)
          throws DLIException {
    DatabaseInfo databaseInfo = new DatabaseInfo();
    databaseInfo.setDatabaseName(databaseName);
    databaseInfo.setDescription(description);
    databaseInfo.setEnterpriseProjectId(enterpriseProjectId);
    try {
      ResponseInfo response = getRestApi().createDatabase(getProjectId(), databaseInfo, getAuthToken());
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      LOGGER.info("Create datebase succeed, databaseName: "+databaseName);
      return getDatabase(databaseName);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Lists all databases and returns the first whose name matches ignoring case; no match throws a
   * DLIException.
   */
  public Database getDatabase(String databaseName) throws DLIException{
    List<Database> databases = listAllDatabases();

    for (Database database : databases) {
      if (database.getDatabaseName().equalsIgnoreCase(databaseName)) {
        return database;
      }
    }
    LOGGER.error("There is no database named "+databaseName);
    throw new DLIException("There is no database named "+databaseName);
  }

  /**
   * One REST call returns every database; each DatabaseInfo becomes a Database bound to this
   * client.
   */
  public List<Database> listAllDatabases() throws DLIException {
    List<Database> databases = new ArrayList<>();
    try {
      DatabaseResult result = getRestApi().listAllDatabases(getProjectId(), getAuthToken());
      if (!result.getIsSuccess()) {
        LOGGER.error(result.getMessage());
        throw new DLIException(result.getMessage());
      }

      List<DatabaseInfo> databaseList = result.getDatabases();
      for (DatabaseInfo dbInfo : databaseList) {
        Database database =
            new Database(
                dbInfo.getDatabaseName(),
                dbInfo.getDescription(),
                dbInfo.getOwner(),
                dbInfo.getTableNumber(),
                this);
        // Enterprise project id and resource id are copied only when present, so a null from the
        // server leaves the Database's own value untouched.
        if (dbInfo.getEnterpriseProjectId() != null) {
          database.setEnterpriseProjectId(dbInfo.getEnterpriseProjectId());
        }

        if (dbInfo.getResourceId() != null) {
          database.setResourceId(dbInfo.getResourceId());
        }
        databases.add(database);
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return databases;
  }

  /**
   * Builds a JobProgressResultInfo from the overall status, the current sub-job id, the progress,
   * and one JobProgressInfo per sub-job.
   */
  public JobProgressResultInfo getJobProgress(String jobId) throws DLIException {

    try {

      JobProgressResult response =
          getRestApi()
              .getJobProgress(getProjectId(), jobId, getAuthToken());

      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }

      List<JobProgressListInfo> jobListInfos = response.getSubJobs();
      List<JobProgressInfo> jobResultInfos = new ArrayList<>();
      // A reply without sub-jobs gives an empty list rather than null.
      if (jobListInfos != null){
        for (JobProgressListInfo jobListInfo : jobListInfos) {
          JobProgressInfo jobResultInfo = new JobProgressInfo(jobListInfo);
          jobResultInfos.add(jobResultInfo);
        }
      }

      return new JobProgressResultInfo(response.getIsSuccess(), response.getStatus(),
              response.getSubJobId(), response.getProgress(), jobResultInfos);
    } catch (ApiException e) {
      LOGGER.error("jobId: {}, msg: {}", jobId, e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * The (Long) casts pick the Long start and end overload; a bare null would also fit the Integer
   * page overload.
   */
  public List<JobResultInfo> listAllJobs() throws DLIException {
    return listAllJobs(null, (Long) null, JobType.ALL);
  }

  /**
   * No time bounds, so jobs of the given type are listed across all pages.
   */
  public List<JobResultInfo> listAllJobs(JobType jobType) throws DLIException {
    return listAllJobs(null, (Long) null, jobType);
  }

  /**
   * Walks pages of 100 starting at page 1 until a page is short. With 250 jobs, pages 1 and 2 give
   * 100 each and page 3 gives 50, so the loop ends; with exactly 200, a third empty page ends it.
   */
  public List<JobResultInfo> listAllJobs(Long start, Long end, JobType jobType) throws DLIException {
    List<JobResultInfo> jobResultInfos = new ArrayList<>();
    int i = 1;
    while (true) {
      List<JobResultInfo> jobInfos = listAllJobs(MAX_PAGE_SIZE, i, start, end, jobType);
      jobResultInfos.addAll(jobInfos);
      if (jobInfos.size() < MAX_PAGE_SIZE) {
        return jobResultInfos;
      }
      i++;
    }
  }

  /**
   * Single page with no time bounds; pageSize and currentPage go to the service unchanged.
   */
  public List<JobResultInfo> listAllJobs(Integer pageSize, Integer currentPage, JobType jobType) throws DLIException {
    return listAllJobs(pageSize, currentPage, null, null, jobType);
  }

  /**
   * jobType.name() makes a null jobType throw NullPointerException; the five trailing filters are
   * always sent as null.
   */
  public List<JobResultInfo> listAllJobs(Integer pageSize,
                                         Integer currentPage,
                                         Long start,
                                         Long end,
                                         JobType jobType) throws DLIException {
    try {
      JobListResult response =
          getRestApi().listAllJobs(getProjectId(), getAuthToken(), pageSize,
                  currentPage, start, end, jobType.name(), null, null,
                  null, null, null);
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      List<JobListInfo> jobListInfos = response.getJobs();
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      for (JobListInfo jobListInfo : jobListInfos) {
        JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
        jobResultInfos.add(jobResultInfo);
      }
      return jobResultInfos;

    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Pages like the Long-bounds overload but also forwards the filter's tags, queue name, owner,
   * status and order; the filter's own page size and page number are ignored in favour of 100 and
   * a counter from 1.
   */
  public List<JobResultInfo> listAllJobs(JobFilter jobFilter) throws DLIException {
    try {
      // A filter without a job type lists all types.
      String jobTypeName = JobType.ALL.name();
      if (jobFilter.getJobType() != null) {
        jobTypeName = jobFilter.getJobType().name();
      }
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      int i = 1;
      while (true) {
        JobListResult response =
                getRestApi().listAllJobs(getProjectId(), getAuthToken(), MAX_PAGE_SIZE, i,
                        jobFilter.getStart(), jobFilter.getEnd(), jobTypeName, jobFilter.getTags(),
                        jobFilter.getQueueName(), jobFilter.getOwner(),
                        jobFilter.getJobStatus(), jobFilter.getOrder());
        if (!response.getIsSuccess()) {
          LOGGER.error(response.getMessage());
          throw new DLIException(response.getMessage());
        }
        List<JobListInfo> jobListInfos = response.getJobs();
        for (JobListInfo jobListInfo : jobListInfos) {
          JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
          jobResultInfos.add(jobResultInfo);
        }
        // Stop rule shared with the other paging loops: a short page, including an empty one, is
        // the last.
        if (jobListInfos.size() < MAX_PAGE_SIZE) {
          return jobResultInfos;
        }
        i++;
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Fetches one page by the filter's page size and page number; queue name, owner, status and
   * order are sent as null here even if the filter sets them.
   */
  public List<JobResultInfo> listJobsByPage(JobFilter jobFilter) throws DLIException {
    try {
      String jobTypeName = JobType.ALL.name();
      if (jobFilter.getJobType() != null) {
        jobTypeName = jobFilter.getJobType().name();
      }
      JobListResult response =
              getRestApi().listAllJobs(getProjectId(), getAuthToken(), jobFilter.getPageSize(),
                      jobFilter.getCurrentPage(), jobFilter.getStart(), jobFilter.getEnd(), jobTypeName,
                      jobFilter.getTags(), null, null, null, null);
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }

      List<JobListInfo> jobListInfos = response.getJobs();
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      for (JobListInfo jobListInfo : jobListInfos) {
        JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
        jobResultInfos.add(jobResultInfo);
      }
      return jobResultInfos;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Queries the status of one job and wraps the StatusResult in a JobResultInfo, raising
   * DLIException when isSuccess is false.
   */
  public JobResultInfo queryJobResultInfo(String jobId) throws DLIException {

    try {
      StatusResult response =
          getRestApi().getJobStatus(getProjectId(), jobId, getAuthToken());

      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      return new JobResultInfo(response);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Collects all SQL jobs page by page, 100 per page, stopping at the first short page, like
   * listAllJobs.
   */
  public List<JobResultInfo> listSQLJobs() throws DLIException {

    List<JobResultInfo> jobResultInfos = new ArrayList<>();
    int i = 1;
    while (true) {
      List<JobResultInfo> jobInfos = listSQLJobs(MAX_PAGE_SIZE, i);
      jobResultInfos.addAll(jobInfos);
      if (jobInfos.size() < MAX_PAGE_SIZE) {
        return jobResultInfos;
      }
      i++;
    }
  }

  /**
   * The trailing null leaves the tag filter unset.
   */
  public List<JobResultInfo> listSQLJobs(Integer pageSize, Integer currentPage) throws DLIException {

    try {
      JobListResult response =
              getRestApi().listSqlJobs(getProjectId(), getAuthToken(), pageSize, currentPage, null);

      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }

      List<JobListInfo> jobListInfos = response.getJobs();
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      for (JobListInfo jobListInfo : jobListInfos) {
        JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
        jobResultInfos.add(jobResultInfo);
      }
      return jobResultInfos;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Pages through SQL jobs in steps of 100, passing only the filter's tags; other filter fields
   * are not sent.
   */
  public List<JobResultInfo> listAllSQLJobs(JobFilter jobFilter) throws DLIException {

    try {
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      int i = 1;
      while (true) {
        JobListResult response =
                getRestApi().listSqlJobs(getProjectId(), getAuthToken(), MAX_PAGE_SIZE, i, jobFilter.getTags());
        if (!response.getIsSuccess()) {
          LOGGER.error(response.getMessage());
          throw new DLIException(response.getMessage());
        }
        List<JobListInfo> jobListInfos = response.getJobs();
        for (JobListInfo jobListInfo : jobListInfos) {
          JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
          jobResultInfos.add(jobResultInfo);
        }
        if (jobListInfos.size() < MAX_PAGE_SIZE) {
          return jobResultInfos;
        }
        i++;
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * One page of SQL jobs, using the filter's page size, page number and tags.
   */
  public List<JobResultInfo> listSQLJobsByPage(JobFilter jobFilter) throws DLIException {

    try {
      JobListResult response =
              getRestApi().listSqlJobs(getProjectId(), getAuthToken(), jobFilter.getPageSize(),
                      jobFilter.getCurrentPage(), jobFilter.getTags());
      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }

      List<JobListInfo> jobListInfos = response.getJobs();
      List<JobResultInfo> jobResultInfos = new ArrayList<>();
      for (JobListInfo jobListInfo : jobListInfos) {
        JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
        jobResultInfos.add(jobResultInfo);
      }
      return jobResultInfos;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * A null id is rejected locally with a DLIException before any request is made.
   */
  public void cancelJob(String jobId) throws DLIException {
    if (jobId == null) {
      LOGGER.error("No job in progress,cancel failed");
      throw new DLIException("No job in progress,cancel failed");
    }
    try {
      ResponseInfo response = getRestApi().cancelJob(getProjectId(), jobId, getAuthToken());

      if (!response.getIsSuccess()) {
        LOGGER.error(response.getMessage());
        throw new DLIException(response.getMessage());
      }
      LOGGER.info(
          "Cancel LAUNCHING,RUNNING status job succeed, jobId: "+jobId+", and the job status changes to CANCELLED.");
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Checks the SQL with no current database set on the request.
   */
  public ResponseJobInfo checkSQL(String sql) throws DLIException {
    return checkSQL(sql, null);
  }

  /**
   * Sends the SQL to the checkSQL endpoint without running it; a reply with isSuccess false
   * becomes a DLIException, otherwise the reply is returned.
   */
  public ResponseJobInfo checkSQL(String sql, String currentdb) throws DLIException {
    SQLJobRequest sqlJobRequest = new SQLJobRequest();
    ResponseJobInfo responseJobInfo;
    // currentdb is set only when given, so a null leaves the request field untouched.
    if (null != currentdb) {
      sqlJobRequest.setCurrentdb(currentdb);
    }
    sqlJobRequest.setSql(sql);
    try {
      responseJobInfo = getRestApi().checkSQL(getProjectId(), sqlJobRequest, getAuthToken());
      if (!responseJobInfo.getIsSuccess()) {
        LOGGER.error(responseJobInfo.getMessage());
        throw new DLIException(responseJobInfo.getMessage());
      }
      LOGGER.info("The syntax of SQL is right");
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return responseJobInfo;
  }

  /**
   * Creates the cluster and then finds it by name among all clusters to return a populated
   * Cluster.
   */
  public Cluster createCluster(String clusterName, int cuCount, String description)
      throws DLIException {
    try {
      CreateClusterRequest request = new CreateClusterRequest();
      request.setClusterName(clusterName);
      request.setCuCount(cuCount);
      request.setDescription(description);

      // The reply is not read; success is judged only by the absence of an ApiException.
      getRestApi().createCluster(getProjectId(), getAuthToken(), request, null);
      LOGGER.info("Create cluster succeed, clusterName: "+clusterName);
      return getCluster(clusterName);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Linear, case-insensitive search over a fresh cluster listing; no match throws a DLIException.
   */
  public Cluster getCluster(String clusterName) throws DLIException {
    List<Cluster> clusters = listAllClusters();
    for (Cluster cluster : clusters) {
      if (cluster.getClusterName().equalsIgnoreCase(clusterName)) {
        return cluster;
      }
    }
    LOGGER.error("There is no Cluster named "+clusterName);
    throw new DLIException("There is no Cluster named "+clusterName);
  }

  /**
   * Unlike queues and databases there is no isSuccess check; a reply with no cluster list yields
   * an empty list.
   */
  public List<Cluster> listAllClusters() throws DLIException {
    List<Cluster> clusters = new ArrayList<>();
    try {
      ClusterInfos result = getRestApi().listCluster(getProjectId(), getAuthToken());
      if (result.getClusters() != null) {
        List<ClusterInfo> clusterInfos = result.getClusters();
        for (ClusterInfo clusterInfo : clusterInfos) {
          Cluster cluster =
              new Cluster(
                  clusterInfo.getClusterName(),
                  clusterInfo.getOwner(),
                  clusterInfo.getCuCount(),
                  clusterInfo.getDescription(),
                  clusterInfo.getCreateTime(),
                  clusterInfo.getStatus(),
                  this);
          clusters.add(cluster);
        }
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return clusters;
  }

  /**
   * Asynchronous upload returns only resource names, since the resources may not be ready to
   * describe yet.
   */
  public List<String> uploadResourcesAsync(String kind, String[] paths, String description)
          throws DLIException {
    List<PackageResource> resources = uploadResources(true, kind, null, paths, description);
    return resources.stream().map(PackageResource::getResourceName).collect(Collectors.toList());
  }

  public List<String> uploadResourcesAsync(String kind, String group, String[] paths, String description)
          throws DLIException {
    List<PackageResource> resources = uploadResources(true, kind, group, paths, description);
    return resources.stream().map(PackageResource::getResourceName).collect(Collectors.toList());
  }

  /**
   * Synchronous upload with no group; each result comes from a getResource lookup.
   */
  public List<PackageResource> uploadResources(String kind, String[] paths, String description)
          throws DLIException {
    return uploadResources(kind, null, paths, description);
  }

  public List<PackageResource> uploadResources(String kind, String group,
                                               String[] paths, String description)
      throws DLIException {
    return uploadResources(false, kind, group, paths, description);
  }

  /**
   * Shared by every upload variant. In async mode each name becomes a bare PackageResource;
   * otherwise each name costs one getResource call, so uploading 10 paths synchronously makes 11
   * requests.
   */
  private List<PackageResource> uploadResources(boolean isAsync, String kind, String group,
                                                String[] paths, String description) throws DLIException {
    List<PackageResource> packageResources = new ArrayList<>();
    try {
      PkgResourceRequest request = new PkgResourceRequest();
      request.setKind(kind);
      request.setGroup(group);
      // Arrays.asList wraps the array, so a null paths array throws NullPointerException before
      // any request is sent.
      request.setPaths(Arrays.asList(paths));
      request.setModule(null);
      request.setDescription(description);
      request.setIsAsync(isAsync);

      ResourceMsg response = getRestApi().uploadResources(getProjectId(), request, getAuthToken(), null);
      // Without a group the reply lists names under resourceNames; with a group they are read from
      // resources.
      List<String> resourceNames = group == null ? response.getResourceNames() : response.getResources();
      // The mode is taken from the server's reply, not from the isAsync argument, and a null flag
      // counts as synchronous.
      if (response.getIsAsync() != null && response.getIsAsync()) {
        resourceNames.forEach(resourceName -> packageResources.add(new PackageResource(resourceName)));
      } else {
        for (String resourceName : resourceNames) {
          packageResources.add(getResource(resourceName, group));
        }
      }

      LOGGER.info("[isAsync={}]Resources upload succeed", isAsync);
      return packageResources;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Looks up a resource outside any group.
   */
  public PackageResource getResource(String resourceName) throws DLIException {
    return getResource(resourceName, null);
  }

  /**
   * Fetches one resource's info, scoped by group when group is not null, and wraps it in a
   * PackageResource.
   */
  public PackageResource getResource(String resourceName, String group) throws DLIException {
    PackageResource packageResource;
    try {
      PkgResourceInfo result =
          getRestApi().getResourceInfo(getProjectId(), resourceName, group, getAuthToken());
      packageResource = new PackageResource(result);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return packageResource;
  }

  /**
   * Returns null, not an empty Resources, when the REST call returns null.
   */
  public Resources listAllResources() throws DLIException {
    Resources resources = null;
    try {
      ResourceInfos result = getRestApi().listResources(getProjectId(), getAuthToken(), null);
      // Packages, modules and groups are copied into arrays of matching size, index for index.
      if (result != null) {
        List<PkgResourceInfo> pkgResourceInfos = result.getResources();
        PackageResource[] packageResources = new PackageResource[pkgResourceInfos.size()];
        for (int i = 0; i < pkgResourceInfos.size(); i++) {
          packageResources[i] = new PackageResource(pkgResourceInfos.get(i));
        }
        List<ModuleResourceInfo> moduleResourceInfos = result.getModules();
        ModuleResource[] moduleResources = new ModuleResource[moduleResourceInfos.size()];
        for (int i = 0; i < moduleResourceInfos.size(); i++) {
          moduleResources[i] = new ModuleResource(moduleResourceInfos.get(i));
        }
        List<GroupResourceInfo> groupResourceInfos = result.getGroups();
        GroupResource[] groupResources = new GroupResource[groupResourceInfos.size()];
        for (int i = 0; i < groupResourceInfos.size(); i++) {
          groupResources[i] = new GroupResource(groupResourceInfos.get(i));
        }
        // The Resources object receives this client, so it can make later calls through it.
        resources = new Resources(packageResources, moduleResources, groupResources, this);
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return resources;
  }

  public void deleteResource(String resourceName) throws DLIException {
    deleteResource(resourceName, null);
  }

  /**
   * Deletes by name, scoped to the group when given, and logs the name once the call returns.
   */
  public void deleteResource(String resourceName, String group) throws DLIException {
    try {
      getRestApi().deleteResource(getProjectId(), resourceName, group, getAuthToken());
      LOGGER.info("Resource is deleted succeed, resourceName: "+resourceName);
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * Unlike the other wrappers, this one rethrows without logging the ApiException.
   */
  public void updateResourceOrGroupOwner(UpdateResourceOwner updateResourceOwner) throws DLIException {
    try {
      getRestApi().alertResourceOrGroupOwner(getProjectId(), updateResourceOwner, getAuthToken());
    } catch (ApiException e) {
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * from and size go to the batch listing unchanged; a reply with no sessions yields an empty
   * list.
   */
  public List<SparkJobResultInfo> listAllBatchJobs(String clusterName, int from, int size)
          throws DLIException {
    List<SparkJobResultInfo> jobResultInfos = new ArrayList<>();
    try {
        SessionInfos sessionInfos = getRestApi().getBatchList(getProjectId(), getAuthToken(), clusterName, from, size);
        if (sessionInfos.getSessions() != null) {
          for (SessionInfo sessionInfo : sessionInfos.getSessions()) {
          jobResultInfos.add(new SparkJobResultInfo(sessionInfo));
        }
      }
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return jobResultInfos;
  }

  /**
   * The delete log runs only after the call returns, since the catch block always throws.
   */
  public MessageInfo delBatchJob(String batchId) throws DLIException {
    MessageInfo messageInfo;
    try {
      messageInfo = getRestApi().delBatch(getProjectId(), batchId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("BatchJob is deleted succeed, batchId: "+batchId);
    return messageInfo;
  }

  /**
   * Fetches partitions [offset, offset+limit), using parallel tasks of 5000 when more than 5000
   * are needed and pages of DEFAULT_PAGE_SIZE otherwise; the returned result carries the gathered
   * partitions and the table's total count.
   */
  public PartitionResult showPartitions(String databaseName, String tableName,
                                        Integer offset, Integer limit) throws DLIException {
    List<PartitionInfo> finalPartInfos = new ArrayList<>();
    PartitionResult partitionResult;
    try {
      // Checked before any request; a null offset or limit throws NullPointerException on unboxing
      // instead.
      if (offset < 0) {
        throw new DLIException("invalid offset when show partitions: " + offset);
      }
      if (limit < 0) {
        throw new DLIException("invalid limit when show partitions: " + limit);
      }
      // A limit-1 probe whose main purpose is the table's total partition count.
      partitionResult = getRestApi().showPartitions(getProjectId(), databaseName,
              tableName, getAuthToken(), offset, 1);
      // A failed probe is reported as the table having no partitions, whatever the server's
      // message was.
      if (!partitionResult.getIsSuccess()) {
        LOGGER.error("this table have no partitions");
        throw new DLIException("this table have no partitions");
      }
      Integer totalCount = partitionResult.getPartitions().getTotalCount();

      // The range is clipped to the total. With totalCount 12000, offset 0 and limit 20000:
      // startIndex 0, endIndex 12000, so 12000 are fetched.
      int startIndex = Math.min(totalCount, offset);
      int endIndex = Math.min(totalCount, offset + limit);
      int totalSizeToFetch = endIndex - startIndex;
      // More than 5000 partitions switches to parallel fetching; 5000 or fewer use the sequential
      // loop.
      if (totalSizeToFetch > 5000) {
        int threadSize = 5000;
        // One task per 5000-partition slice, pool size capped by info.getPartThreadNum(). For
        // 12000: threadNum = ceil(12000 / 5000) = 3, and with partThreadNum 2 only 2 threads run
        // the 3 tasks.
        int threadNum = (int) Math.ceil((double) totalSizeToFetch / threadSize);
        int threadPoolNum = Math.min(threadNum, info.getPartThreadNum());
        LOGGER.info("get partition by " + threadPoolNum + " thread");
        // get by multi-thread
        ExecutorService exec = Executors.newFixedThreadPool(threadPoolNum);
        // Sized to the task count, not the pool size, so await returns only after every task has
        // counted down once.
        CountDownLatch latch = new CountDownLatch(threadNum);
        // Each task gets its own partition list and message list, keyed by task index; both maps
        // are written only by this thread, before any task is submitted.
        Map<Integer, List<PartitionInfo>> partInfosMap = new HashMap<>();
        Map<Integer, List<String>> msgMap = new HashMap<>();
        for (int i = 0; i < threadNum; i++) {
          List<PartitionInfo> taskPartInfos = new ArrayList<>();
          partInfosMap.put(i, taskPartInfos);
          List<String> message = new ArrayList<>();
          msgMap.put(i, message);
          // Partitions left from this slice's start to the clipped end. For 12000 with offset 0:
          // task 0 starts at 0 and takes 5000, task 1 starts at 5000 and takes 5000, task 2 starts
          // at 10000 with remain 2000 and takes 2000.
          int remain = endIndex - (offset + i * threadSize);
          if (remain < 0) {
            throw new DLIException("invalid offset: " + offset);
          }

          // Each task receives its start, its size (at most 5000), its own output lists, this
          // client and the shared latch.
          GetPartitionTask task = new GetPartitionTask(databaseName, tableName, offset + i * threadSize,
                  Math.min(remain, threadSize), taskPartInfos, this, message, latch);
          exec.submit(task);
        }
        try {
          // Blocks until every task has counted down; the task lists are read only after this
          // returns.
          latch.await();
        } catch (InterruptedException e) {
          // On interrupt, running tasks are interrupted and the partial results are discarded.
          exec.shutdownNow();
          throw new DLIException(e);
        }
        // Lets the pool threads end once all work is done, since the pool is created anew on each
        // call.
        exec.shutdown();
        // A task reports failure by adding messages to its list; the first non-empty list found is
        // joined into the thrown DLIException and all partitions are dropped.
        for (Map.Entry<Integer, List<String>> msgEntry: msgMap.entrySet()) {
          if (msgEntry != null && msgEntry.getValue() != null &&
                  msgEntry.getValue().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String str: msgEntry.getValue()) {
              sb.append(str);
            }
            throw new DLIException(sb.toString());
          }
        }
        // Appending by task index 0..threadNum-1 keeps partitions in offset order, whatever order
        // the tasks finished in.
        for (int i = 0; i < threadNum; i++) {
          finalPartInfos.addAll(partInfosMap.get(i));
        }
      } else {
        // get by single-thread
        LOGGER.info("get partition by single thread");
        // Pages through [offset, offset+limit) in steps of 500 and is not clipped to totalCount.
        // For offset 0 and limit 1200 it requests 500 at 0, 500 at 500 and 200 at 1000.
        for (int start = offset; start < offset + limit; start += DEFAULT_PAGE_SIZE) {
          int remain = offset + limit - start;
          partitionResult = getRestApi().showPartitions(getProjectId(), databaseName,
                  tableName, getAuthToken(), start, Math.min(remain, DEFAULT_PAGE_SIZE));
          if (!partitionResult.getIsSuccess()) {
            throw new DLIException(partitionResult.getMessage());
          }
          finalPartInfos.addAll(partitionResult.getPartitions().getPartitionInfos());
        }
      }

      // The last page's result object is reused as the return value, with its partition list
      // replaced by everything gathered and the total taken from the probe.
      PartitionListInfo partitionListInfo = new PartitionListInfo();
      partitionListInfo.setPartitionInfos(finalPartInfos);
      partitionListInfo.setTotalCount(totalCount);
      partitionResult.setPartitions(partitionListInfo);

    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    return partitionResult;
  }

  /**
   * Fetches every partition of the table by reading the total, then delegating to the ranged
   * overload with offset 0 and the full count.
   */
  public PartitionResult showPartitions(String databaseName, String tableName)
          throws DLIException {
    try {
      // Probe for the total count; the ranged overload probes again, so this path makes two
      // probes.
      PartitionResult partitionResult = getRestApi().showPartitions(getProjectId(), databaseName,
              tableName, getAuthToken(), 0, 1);

      if (partitionResult.getIsSuccess()) {
        // Only the partition list is taken from the ranged call; the rest of the probe result,
        // including the total, is kept.
        List<PartitionInfo> partitionInfos = showPartitions(databaseName, tableName,
                0, partitionResult.getPartitions().getTotalCount())
                  .getPartitions().getPartitionInfos();
        PartitionListInfo partitions = partitionResult.getPartitions();
        partitions.setPartitionInfos(partitionInfos);
        partitionResult.setPartitions(partitions);
        return partitionResult;
      }
      // A failed probe is returned as is, whereas the ranged overload throws in the same case.
      return partitionResult;
    } catch (ApiException e) {
      LOGGER.error("msg", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  /**
   * The tsdb calls take projectId as an argument instead of using the client's own project id;
   * only the token comes from Authentication.
   */
  public CreateTsdbResp createTsdb(CreateTsdbReq createTsdbReq, String projectId) throws DLIException {
    CreateTsdbResp createTsdbResp;
    try {
      createTsdbResp = getRestApi().createTsdb(createTsdbReq, projectId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("Failed to create tsdb.", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("Success to create tsdb, projectId:" + projectId);
    return createTsdbResp;
  }

  /**
   * Deletes one tsdb in the given project; a failure is logged and rethrown as DLIException.
   */
  public GlobalResponse deleteTsdb(String projectId, String tsdbId) throws DLIException {
    GlobalResponse globalResponse;
    try {
      globalResponse = getRestApi().deleteTsdb(projectId, tsdbId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("Failed to delete tsdb.", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("Success to delete tsdb, tsdbId:" + tsdbId + " projectId:" + projectId);
    return globalResponse;
  }

  /**
   * Unlike deleteTsdb and updateTsdb, the id here is a Long.
   */
  public GetTsdbByIdResp getTsdbById(String projectId, Long tsdbId) throws DLIException {
    GetTsdbByIdResp getTsdbByIdResp;
    try {
      getTsdbByIdResp = getRestApi().getTsdbById(projectId, tsdbId, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("Failed to get tsdb by id.", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("Success to get tsdb by id, tsdbId:" + tsdbId + " projectId:" + projectId);
    return getTsdbByIdResp;
  }

  /**
   * offset and limit are passed through; no paging loop is done here.
   */
  public GetTsdbListResp getTsdbList(String projectId, Integer offset, Integer limit) throws DLIException {
    GetTsdbListResp getTsdbListResp;
    try {
      getTsdbListResp = getRestApi().getTsdbList(projectId, offset, limit, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("Failed to get tsdb list.", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("Success to get tsdb list, " + "projectId:" + projectId + " offset:" + offset + " limit:" + limit);
    return getTsdbListResp;
  }

  /**
   * Sends the update for one tsdb in the given project and returns the service reply.
   */
  public GlobalResponse updateTsdb(String projectId, String tsdbId, UpdateTsdbReq updateTsdbReq) throws DLIException {
    GlobalResponse globalResponse;
    try {
      globalResponse = getRestApi().updateTsdb(projectId, tsdbId, updateTsdbReq, getAuthToken());
    } catch (ApiException e) {
      LOGGER.error("Failed to update tsdb.", e);
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
    LOGGER.info("Success to update tsdb, projectId:" + projectId + " tsdbId:" + tsdbId);
    return globalResponse;
  }

  // ---- v3 generation: catalogs, databases, tables, partitions and
  // functions through SQL jobs and the v3 DLI and LakeFormation clients. Where a v3 member has the
  // signature of a REST one (getDatabase(String), createDatabase(String, String, String)), the REST
  // one stays; meta.Database is reached through its builder. ----

  private static final int DEFAULT_PAGE_SIZE = 500;
  /**
   * Every LakeFormation request in this class uses this fixed instance id.
   */
  private static final String DEFAULT_LF_INSTANCE_ID = "default";

  /**
   * Set only through setTransactionId4UT; when non-empty it is copied onto every SQLJob built by
   * getSqlJob.
   */
  private String transactionId;

  // v3版本OpenAPI客户端
  private volatile DliClient v3DliClient;
  /**
   * volatile together with the synchronized getters, so a client built on one thread is seen fully
   * built by others.
   */
  private volatile LakeFormationClient v3LfClient;

  /**
   * Default engine for execute and executeQuery; changed through setDialect.
   */
  private SqlDialect dialect = SqlDialect.SPARK;

  /**
   * A v3 client: calls go through the v3 DLI and LakeFormation clients, so no REST
   * authentication is built and the REST members are not for a client made this way.
   */
  public DLIClient(DLIInfo dliInfo) {
    this.info = dliInfo;
    // Because auth is null here, getRestApi, getProjectId and getAuthToken throw
    // NullPointerException on an instance made this way.
    this.auth = null;
  }

  // 仅供UT测试使用
  DLIClient(DLIInfo dliInfo, DliClient v3DliClient, LakeFormationClient v3LfClient) {
    this.info = dliInfo;
    this.auth = null;
    // Clients injected here are returned as they are by the lazy getters, which never replace a
    // non-null client.
    this.v3DliClient = v3DliClient;
    this.v3LfClient = v3LfClient;
  }

  /**
   * 获取DLI OpenAPI v3的客户端
   */
  public synchronized DliClient getV3DliClient() {
    // Built on first use from info; the getter is synchronized, so concurrent first calls create
    // only one client.
    if (v3DliClient == null) {
      v3DliClient = V3ClientUtils.getDliClient(info);
    }
    return v3DliClient;
  }

  /**
   * 获取LakeFormation OpenAPI v3的客户端
   */
  public synchronized LakeFormationClient getV3LfClient() {
    // Same lazy, synchronized construction as getV3DliClient, building the LakeFormation client
    // from info.
    if (v3LfClient == null) {
      v3LfClient = V3ClientUtils.getLfClient(info);
    }
    return v3LfClient;
  }

  /**
   * fromName maps the string to a SqlDialect; the same value goes to SqlUtils, which builds the
   * SQL for listDatabases and listFunctions.
   */
  public void setDialect(String dialect) {
    this.dialect = SqlDialect.fromName(dialect);
    SqlUtils.setDialect(this.dialect);
  }

  /**
   * One limit-1 call reads the catalog total, then pages of 500 collect the names. With a total of
   * 1200 the pages start at 0, 500 and 1000; with a total of 0 no page is requested and the list
   * is empty.
   */
  public List<String> listCatalogs() throws DLIException {
    String exceptionMsg = "Failed to list catalogs";
    ListCatalogsResponse resp = ApiTemplate.<ListCatalogsRequest, ListCatalogsResponse>invokeApi(
        () -> getV3DliClient().listCatalogsInvoker(new ListCatalogsRequest().withOffset(0).withLimit(1)),
        exceptionMsg);
    Long totalCount = ApiTemplate.handleResponse(resp.getIsSuccess(), resp::getTotalCount, exceptionMsg);
    List<String> catalogs = new ArrayList<>();
    for (int i = 0; i < totalCount; i += DEFAULT_PAGE_SIZE) {
      // Copies the loop counter into an effectively final local so the request lambda can capture
      // it.
      int offset = i;
      ListCatalogsResponse pageResp = ApiTemplate.<ListCatalogsRequest, ListCatalogsResponse>invokeApi(
          () -> getV3DliClient().listCatalogsInvoker(
              new ListCatalogsRequest().withOffset(offset).withLimit(DEFAULT_PAGE_SIZE)), exceptionMsg);
      // handleResponse returns the mapped names only when the page reports success; its exception
      // message is shared with the count call.
      catalogs.addAll(ApiTemplate.handleResponse(pageResp.getIsSuccess(),
          () -> pageResp.getCatalogs().stream().map(Catalog::getName).collect(Collectors.toList()),
          exceptionMsg));
    }
    return catalogs;
  }

  public List<String> listDatabases() throws DLIException {
    return listDatabases(null);
  }

  /**
   * Runs a generated SQL query and returns the first column of each row; any row without exactly
   * one column makes validOrThrow fail.
   */
  public List<String> listDatabases(String dbPattern) throws DLIException {
    ResultSet resultSet = executeQuery(SqlUtils.genListDatabasesSql(null, dbPattern));
    return SqlUtils.resultSetWithClose(resultSet, rs -> {
      List<String> dbNames = new ArrayList<>();
      while (rs.hasNext()) {
        Row row = rs.read();
        List<Object> record = row.getRecord();
        SqlUtils.validOrThrow(record.size(), v -> v == 1,
            "The expected num of data in each row is 1, but get " + record.size());
        dbNames.add(row.getString(0));
      }
      return dbNames;
    });
  }

  /**
   * An empty or "dli" catalog uses the SQL path; a lakeformation catalog uses LakeFormation's
   * listDatabaseNames in one unpaged call; any other catalog is logged and gives an empty list.
   */
  public List<String> listDatabases(String catalogName, String dbPattern) throws DLIException {
    if (isDliCatalog(catalogName)) {
      return listDatabases(dbPattern);
    }
    Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
    // The right side of the pair is the catalog's external name, which LakeFormation requires in
    // place of the name given here.
    if (lfCatInfo.getLeft()) {
      ListDatabaseNamesRequest req = new ListDatabaseNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
          .withCatalogName(lfCatInfo.getRight());
      if (StringUtils.isNotEmpty(dbPattern)) {
        req.withDatabasePattern(dbPattern);
      }
      ListDatabaseNamesResponse resp = ApiTemplate
          .<ListDatabaseNamesResponse>invokeApi(() -> getV3LfClient().listDatabaseNames(req),
              "Failed to list databases");
      // Passing true skips the success check, so the body is returned as the service sent it.
      return ApiTemplate.handleResponse(true, resp::getBody, null);
    }
    LOGGER.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
    return Collections.emptyList();
  }

  /**
   * Lists tables of one database with no name filter.
   */
  public List<String> listTables(String dbName) throws DLIException {
    return listTables(dbName, null);
  }

  /**
   * Builds a lightweight Database bound to this client and lets it list the table names.
   */
  public List<String> listTables(String dbName, String tblPattern) throws DLIException {
    com.huawei.dli.sdk.meta.Database db = com.huawei.dli.sdk.meta.Database.builder().dliClient(this).databaseName(dbName).build();
    return db.listTables(tblPattern);
  }

  /**
   * On the SQL path, dbPattern selects databases and each database's tables are listed in turn,
   * with tblTypes not applied. On the LakeFormation path one paged query covers all matching
   * databases.
   */
  public List<TableIdentifier> listTables(String catalogName, String dbPattern, String tblPattern, String[] tblTypes)
      throws DLIException {
    List<TableIdentifier> tblNames = new ArrayList<>();
    if (isDliCatalog(catalogName)) {
      for (String dbName : listDatabases(dbPattern)) {
        tblNames.addAll(listTables(dbName, tblPattern).stream()
            .map(tblName -> new TableIdentifier(dbName, tblName)).collect(Collectors.toList()));
      }
      return tblNames;
    }
    Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
    if (lfCatInfo.getLeft()) {
      ListTableMetaRequest req =
          new ListTableMetaRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
              .withCatalogName(lfCatInfo.getRight()).withDatabaseNamePattern(dbPattern)
              .withTableNamePattern(tblPattern).withLimit(DEFAULT_PAGE_SIZE);
      // "TABLE" expands to managed and external tables and "VIEW" to virtual and materialized
      // views; other strings add nothing, and an empty or null array sends no type filter.
      if (tblTypes != null && tblTypes.length > 0) {
        List<ListTableMetaRequest.TableTypesEnum> tblTypesEnums = new ArrayList<>();
        for (String tblType : tblTypes) {
          if ("TABLE".equals(tblType)) {
            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.MANAGED_TABLE);
            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.EXTERNAL_TABLE);
          }
          if ("VIEW".equals(tblType)) {
            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.VIRTUAL_VIEW);
            tblTypesEnums.add(ListTableMetaRequest.TableTypesEnum.MATERIALIZED_VIEW);
          }
        }
        req.withTableTypes(tblTypesEnums);
      }
      String nextMarker = null;
      boolean hasNext;
      do {
        // The result of map is discarded, so this call serves only to apply the previous page's
        // marker to req through withMarker; on the first pass the marker is null and nothing is
        // applied.
        Optional.ofNullable(nextMarker).map(req::withMarker);
        ListTableMetaResponse resp =
            ApiTemplate.<ListTableMetaResponse>invokeApi(() -> getV3LfClient().listTableMeta(req),
                "Failed to list tables");
        tblNames.addAll(resp.getTableMetas().stream()
            .map(tbl -> new TableIdentifier(tbl.getDatabaseName(), tbl.getTableName()))
            .collect(Collectors.toList()));
        // 判断是否还有下一页
        PagedInfo pagedInfo = resp.getPageInfo();
        nextMarker = pagedInfo.getNextMarker();
        // A page of 500 or more means there may be another; a short or empty page ends the loop.
        // With 1200 tables the pages hold 500, 500 and 200.
        hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
      } while (hasNext);
      return tblNames;
    }
    LOGGER.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
    return Collections.emptyList();
  }

  /**
   * 获取符合dbPattern和tblPattern规则的所有表信息，需要注意！！！！
   * 在dli数据目录上需要逐表获取表详情，
   * 所以本接口的业务的执行耗时可能较长，使用时需注意，费性能的api要尽量避免使用
   *
   * @param catalogName 数据目录的名称
   * @param dbPattern 数据库的名称匹配pattern项
   * @param tblPattern 表的名称匹配pattern项
   * @return 符合dbPattern和tblPattern规则的所有表信息
   * @throws DLIException 业务异常
   */
  public List<Table> listTables(String catalogName, String dbPattern, String tblPattern) throws DLIException {
    // Returns full Table objects, fetching each table's detail one at a time on the SQL path and
    // mapping LakeFormation table records directly on the other.
    if (isDliCatalog(catalogName)) {
      // When both names are given and contain no "*", the lookup is done directly. For dbPattern
      // "sales" and tblPattern "orders" that is a single getTable call, with no listing.
      if (StringUtils.isNotEmpty(dbPattern) && !dbPattern.contains("*") && StringUtils.isNotEmpty(tblPattern)
          && !tblPattern.contains("*")) {
        com.huawei.dli.sdk.meta.Database db = com.huawei.dli.sdk.meta.Database.builder().dliClient(this).databaseName(dbPattern).build();
        return Collections.singletonList(db.getTable(tblPattern));
      }
      LOGGER.warn("List tables with detail on dli catalog has performance issues, use with caution.");
      List<Table> tables = new ArrayList<>();
      // Otherwise the names are listed first and each table costs one more getTable call.
      List<TableIdentifier> tblIdentifiers = listTables(catalogName, dbPattern, tblPattern, null);
      for (TableIdentifier tblIdent : tblIdentifiers) {
        com.huawei.dli.sdk.meta.Database db =
            com.huawei.dli.sdk.meta.Database.builder().dliClient(this).databaseName(tblIdent.getDatabaseName()).build();
        tables.add(db.getTable(tblIdent.getTableName()));
      }
      return tables;
    }
    Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
    if (lfCatInfo.getLeft()) {
      List<Table> tables = new ArrayList<>();
      // Databases are resolved first, then tables are paged per database, so each database has its
      // own marker loop.
      List<String> dbNames = listDatabases(catalogName, dbPattern);
      for (String dbName : dbNames) {
        ListTablesRequest req = new ListTablesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
            .withCatalogName(lfCatInfo.getRight())
            .withDatabaseName(dbName)
            .withTableNamePattern(tblPattern)
            .withLimit(DEFAULT_PAGE_SIZE);
        String nextMarker = null;
        boolean hasNext;
        do {
          Optional.ofNullable(nextMarker).map(req::withMarker);
          ListTablesResponse resp = ApiTemplate.<ListTablesResponse>invokeApi(
              () -> getV3LfClient().listTables(req), "Failed to list tables");
          // Each LakeFormation table becomes a Table whose columns are the storage columns
          // followed by any partition keys not already among them.
          tables.addAll(resp.getTables().stream().map(tbl -> {
            List<Column> columns = tbl.getStorageDescriptor().getColumns().stream()
                .map(col -> new Column(col.getColumnName(),
                    SchemaUtils.getDataType(col.getColumnType()), col.getComment()))
                .collect(Collectors.toList());
            List<String> names = columns.stream().map(Column::getName).collect(Collectors.toList());
            List<String> ptColumns = new ArrayList<>();
            // A partition key whose name matches a storage column is left out, so it is neither
            // duplicated nor flagged as a partition column.
            if (tbl.getPartitionKeys() != null && tbl.getPartitionKeys().size() > 0) {
              tbl.getPartitionKeys().stream().filter(p -> !names.contains(p.getColumnName()))
                  .forEach(p -> {
                    Column c =
                        new Column(p.getColumnName(),
                            SchemaUtils.getDataType(p.getColumnType()),
                            p.getComment());
                    c.setPartitionColumn(true);
                    columns.add(c);
                    ptColumns.add(p.getColumnName());
                  });
            }
            // The Database here has only a name and no client, and partitionColumns is null rather
            // than empty when there are none.
            return Table.builder().database(com.huawei.dli.sdk.meta.Database.builder().databaseName(dbName).build())
                .tableName(tbl.getTableName()).columns(columns)
                .partitionColumns(ptColumns.size() > 0 ? ptColumns : null)
                .createTime(tbl.getCreateTime().toInstant().toEpochMilli())
                .lastAccessTime(tbl.getLastAccessTime().toInstant().toEpochMilli())
                .tableType(TableType.fromName(tbl.getTableType().getValue())).build();
          }).collect(Collectors.toList()));
          // 判断是否还有下一页
          PagedInfo pagedInfo = resp.getPageInfo();
          nextMarker = pagedInfo.getNextMarker();
          hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
        } while (hasNext);
      }
      return tables;
    }
    LOGGER.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
    return Collections.emptyList();
  }

  /**
   * Builds a Database and Table bound to this client and asks the table for its partition names.
   */
  public List<String> listPartitions(String dbName, String tblName) throws DLIException {
    com.huawei.dli.sdk.meta.Database db = com.huawei.dli.sdk.meta.Database.builder().dliClient(this).databaseName(dbName).build();
    Table tbl = Table.builder().database(db).tableName(tblName).build();
    return tbl.listPartitions();
  }

  /**
   * Routes like the other catalog-aware members: the SQL path for an empty or "dli" catalog, a
   * paged LakeFormation listing for lakeformation, and an empty list otherwise.
   */
  public List<String> listPartitions(String catalogName, String dbName, String tblName) throws DLIException {
    if (isDliCatalog(catalogName)) {
      return listPartitions(dbName, tblName);
    }
    Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
    if (lfCatInfo.getLeft()) {
      ListPartitionNamesRequest req =
          new ListPartitionNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
              .withCatalogName(lfCatInfo.getRight()).withDatabaseName(dbName).withTableName(tblName)
              .withLimit(DEFAULT_PAGE_SIZE);
      String nextMarker = null;
      List<String> partNames = new ArrayList<>();
      boolean hasNext;
      do {
        // Applies the previous page's marker to req, as in listTables; the first request goes out
        // without one.
        Optional.ofNullable(nextMarker).map(req::withMarker);
        ListPartitionNamesResponse resp =
            ApiTemplate.<ListPartitionNamesResponse>invokeApi(() -> getV3LfClient().listPartitionNames(req),
                "Failed to list partitions");
        partNames.addAll(resp.getPartitionNameList());
        // 判断是否还有下一页
        PagedInfo pagedInfo = resp.getPageInfo();
        nextMarker = pagedInfo.getNextMarker();
        hasNext = pagedInfo.getCurrentCount() > 0 && pagedInfo.getCurrentCount() >= DEFAULT_PAGE_SIZE;
      } while (hasNext);
      return partNames;
    }
    LOGGER.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
    return Collections.emptyList();
  }

  /**
   * Runs a generated SQL query and takes the first column of each row; unlike listDatabases, rows
   * may carry more than one column.
   */
  public List<String> listFunctions(String dbName, String funcPattern) throws DLIException {
    ResultSet resultSet = executeQuery(SqlUtils.genListFunctions(dbName, funcPattern));
    return SqlUtils.resultSetWithClose(resultSet, rs -> {
      List<String> funcNames = new ArrayList<>();
      while (rs.hasNext()) {
        Row row = rs.read();
        List<Object> record = row.getRecord();
        SqlUtils.validOrThrow(record.size(), v -> v > 0,
            "The expected num of data in each row is greater than 0, but get " + record.size());
        funcNames.add(row.getString(0));
      }
      return funcNames;
    });
  }

  /**
   * On the SQL path, databases matching dbPattern are listed through SQL and their functions
   * gathered; on the LakeFormation path, functions are read per matching database.
   */
  public List<FunctionIdentifier> listFunctions(String catalogName, String dbPattern, String funcPattern)
      throws DLIException {
    if (isDliCatalog(catalogName)) {
      List<FunctionIdentifier> funcNames = new ArrayList<>();
      // The null catalog makes this call take the SQL path.
      List<String> dbNames = listDatabases(null, dbPattern);
      for (String dbName : dbNames) {
        funcNames.addAll(listFunctions(dbName, funcPattern).stream()
            .map(funcName -> toFuncIdentifier(dbName, funcName)).collect(Collectors.toList()));
      }
      return funcNames;
    }

    Pair<Boolean, String> lfCatInfo = getLfCatalog(catalogName);
    if (lfCatInfo.getLeft()) {
      List<FunctionIdentifier> funcNames = new ArrayList<>();
      List<String> dbNames = listDatabases(catalogName, dbPattern);
      for (String dbName : dbNames) {
        ListFunctionNamesRequest req = new ListFunctionNamesRequest().withInstanceId(DEFAULT_LF_INSTANCE_ID)
            .withCatalogName(lfCatInfo.getRight()).withDatabaseName(dbName);
        if (StringUtils.isNotEmpty(funcPattern)) {
          req.withFunctionPattern(funcPattern);
        }
        ListFunctionNamesResponse resp =
            ApiTemplate.<ListFunctionNamesResponse>invokeApi(() -> getV3LfClient().listFunctionNames(req),
                "Failed to list functions");
        funcNames.addAll(resp.getBody().stream()
            .map(funcName -> toFuncIdentifier(dbName, funcName)).collect(Collectors.toList()));
      }
      return funcNames;
    }
    LOGGER.warn("Currently only support dli and lakeformation catalog, ignore unknown catalog: " + catalogName);
    return Collections.emptyList();
  }

  /**
   * Turns a name into a FunctionIdentifier, splitting "db.func" forms. For "db1.f" with dbName
   * null the result has database db1 and name f; with dbName "x" it has database x and name f.
   */
  private FunctionIdentifier toFuncIdentifier(String dbName, String funcName) {
    String[] funNameArr = funcName.split("\\.");
    if (funNameArr.length == 2) {
      // lakeformation funcNames由dbName.funcName构成，若pattern没指定dbName需要拆分出来
      return new FunctionIdentifier(dbName != null ? dbName : funNameArr[0], funNameArr[1]);
    }
    // Names with no dot, or with more than one, such as "a.b.c", are kept whole.
    return new FunctionIdentifier(funcName);
  }

  /**
   * Null, empty or any casing of "dli" counts as the built-in catalog.
   */
  private boolean isDliCatalog(String catalogName) {
    return StringUtils.isEmpty(catalogName) || "dli".equals(catalogName.toLowerCase(Locale.ROOT));
  }

  /**
   * Asks for the catalog by name. A "lakeformation" type gives true with the external_catalog_name
   * parameter; any other type, or a 404, gives false with null.
   */
  private Pair<Boolean, String> getLfCatalog(String catalogName) throws DLIException {
    try {
      ShowCatalogResponse resp = ApiTemplate
          .<ShowCatalogRequest, ShowCatalogResponse>invokeApi(
              () -> getV3DliClient().showCatalogInvoker(new ShowCatalogRequest().withCatalogName(catalogName)),
              "Failed to get catalog by name: " + catalogName);
      Map<String, String> params = resp.getParameters();
      // A missing "type" parameter defaults to "" and so counts as not lakeformation.
      String catalogType = params.getOrDefault("type", "");
      if (StringUtils.isNotEmpty(catalogType) && "lakeformation".equals(catalogType)) {
        return ImmutablePair.of(true, params.get("external_catalog_name"));
      } else {
        return ImmutablePair.of(false, null);
      }
    } catch (DLIException e) {
      // Only not-found is turned into false; any other failure is rethrown to the caller.
      if (e.getStatusCode() == 404) {
        return ImmutablePair.of(false, null);
      }
      throw e;
    }
  }

  /**
   * Runs the SQL with the client's current dialect and returns without reading any result.
   */
  public void execute(String sql) throws DLIException {
    execute(sql, dialect.getValue());
  }

  /**
   * Builds a SQLJob for the given dialect and calls submit.
   */
  public void execute(String sql, String dialect) throws DLIException {
    getSqlJob(sql, dialect).submit();
  }

  /**
   * Runs the query with the client's current dialect and returns its ResultSet.
   */
  public ResultSet executeQuery(String sql) throws DLIException {
    return executeQuery(sql, dialect.getValue());
  }

  /**
   * Same as execute except that submitQuery is used, which returns a ResultSet.
   */
  public ResultSet executeQuery(String sql, String dialect) throws DLIException {
    return getSqlJob(sql, dialect).submitQuery();
  }

  /**
   * Builds a new SQLJob for each statement, wired to the shared v3 client, which is created here
   * on first use, and to the given engine.
   */
  private SQLJob getSqlJob(String sql, String dialect) {
    SQLJob sqlJob = new SQLJob(info, sql);
    sqlJob.setV3DliClient(getV3DliClient());
    sqlJob.setEngineType(dialect);
    // 设置transactionId
    if (StringUtils.isNotEmpty(transactionId)) {
      sqlJob.setTransactionId(transactionId);
    }
    return sqlJob;
  }

  /**
   * Package-private setter for the transaction id that getSqlJob copies onto new jobs.
   */
  void setTransactionId4UT(String transactionId) {
    this.transactionId = transactionId;
  }

  /**
   * Returns the same DLIInfo as getDLIInfo.
   */
  public DLIInfo getDliInfo() {
    return info;
  }

  /**
   * Returns the dialect used by execute and executeQuery when none is given.
   */
  public SqlDialect getDialect() {
    return dialect;
  }
}
