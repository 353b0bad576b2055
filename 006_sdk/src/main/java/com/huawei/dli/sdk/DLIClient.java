/*
 * Client entry point that keeps DLIInfo and an Authentication built from it, and wraps REST calls
 * for queues, databases, jobs, clusters, package resources and Spark sessions. Every request
 * passes the project id and an auth token obtained from Authentication. An ApiException becomes a
 * DLIException with its code and response body, and a response whose isSuccess is false becomes a
 * DLIException with the server's message. The create methods send the request and then look the
 * object up again by case-insensitive name. The parameterless job listings request pages of 100
 * until they receive a short page.
 */
package com.huawei.dli.sdk;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.api.RestApi;
import com.huawei.dli.restapi.model.ClusterInfo;
import com.huawei.dli.restapi.model.ClusterInfos;
import com.huawei.dli.restapi.model.CreateClusterRequest;
import com.huawei.dli.restapi.model.DatabaseInfo;
import com.huawei.dli.restapi.model.DatabaseResult;
import com.huawei.dli.restapi.model.JobListInfo;
import com.huawei.dli.restapi.model.JobListResult;
import com.huawei.dli.restapi.model.ModuleResourceInfo;
import com.huawei.dli.restapi.model.PkgResourceInfo;
import com.huawei.dli.restapi.model.PkgResourceRequest;
import com.huawei.dli.restapi.model.QueueInfo;
import com.huawei.dli.restapi.model.QueueResult;
import com.huawei.dli.restapi.model.ResourceInfos;
import com.huawei.dli.restapi.model.ResourceMsg;
import com.huawei.dli.restapi.model.ResponseInfo;
import com.huawei.dli.restapi.model.ResponseQueueInfo;
import com.huawei.dli.restapi.model.SessionInfo;
import com.huawei.dli.restapi.model.SessionInfos;
import com.huawei.dli.restapi.model.StatusResult;
import com.huawei.dli.sdk.authentication.Authentication;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.ChargingMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.JobResultInfo;
import com.huawei.dli.sdk.common.JobType;
import com.huawei.dli.sdk.common.SparkJobResultInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DLIClient {
    /**
     * Page size used by the auto-paging loops in listAllJobs and listSQLJobs; a page with fewer
     * entries than this ends the loop.
     */
    private static final int MAX_PAGE_SIZE = 100;
    private DLIInfo info;
    private Authentication auth;

    /**
     * The Authentication is built from the same info. The REST API, project id and token used by
     * every method below all come from it.
     */
    public DLIClient(AuthenticationMode am, DLIInfo info) {
        this.info = info;
        auth = new Authentication(am, info);
    }

    public Authentication getAuthentication() {
        return auth;
    }

    public DLIInfo getDLIInfo() {
        return info;
    }

    public RestApi getRestApi() {
        return auth.getRestApi();
    }

    public String getProjectId() {
        return auth.getProjectId();
    }

    /**
     * Each REST method below calls this once per request, so every request asks auth for a token.
     */
    public String getAuthToken() throws DLIException {
        return auth.getAuthToken();
    }

    /**
     * The value is taken in seconds, so passing 30 gives a 30-second connect timeout on the REST
     * API's HTTP client.
     */
    public void setConnectTimeout(int connectionTimeout) {
        this.auth.getRestApi().getApiClient().getHttpClient().setConnectTimeout(connectionTimeout, TimeUnit.SECONDS);
    }

    /**
     * Also in seconds, and applied to the same HTTP client as the connect timeout.
     */
    public void setReadTimeout(int readTimeout) {
        this.auth.getRestApi().getApiClient().getHttpClient().setReadTimeout(readTimeout, TimeUnit.SECONDS);
    }

    public void setProxy(String proxyHost, int proxyPort) {
        this.auth.setProxy(proxyHost, proxyPort);
    }

    /**
     * Each Queue built here holds this client, so later operations on a Queue go through the same
     * authentication.
     */
    public List<Queue> listAllQueues() throws DLIException {
        List<Queue> queues = new ArrayList<>();
        try {
            QueueResult result = this.getRestApi().listAllQueues(getProjectId(), getAuthToken());
            // Uses the message-only constructor, so a failed listing reports the server message
            // without a code or response body.
            if (!result.getIsSuccess()) {
                throw new DLIException(result.getMessage());
            }
            List<QueueInfo> queueList = result.getQueues();
            for (QueueInfo queueInfo : queueList) {
                Queue queue = new Queue(queueInfo.getQueueName(),
                        queueInfo.getOwner(),
                        queueInfo.getCuCount(),
                        queueInfo.getDescription(),
                        queueInfo.getCreateTime(),
                        ChargingMode.fromValue(queueInfo.getChargingMode()), this);
                queues.add(queue);
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return queues;
    }

    /**
     * Looks up the queue named "default", matched without regard to case like any other name.
     */
    public Queue getDefaultQueue() throws DLIException {
        return getQueue("default");
    }

    /**
     * Fetches the full queue list on every lookup and returns the first case-insensitive match; if
     * nothing matches, it throws.
     */
    public Queue getQueue(String queueName) throws DLIException {
        List<Queue> queues = listAllQueues();
        for(Queue queue : queues) {
            //queueName is not case sensitive
            if(queue.getQueueName().equalsIgnoreCase(queueName)) {
                return queue;
            }
        }
        throw new DLIException("There is no Queue named "+queueName);
    }

    /**
     * chargingMode must be non-null, because getValue is called on it before any request is sent.
     */
    public Queue createQueue(String queueName, int cuCount, ChargingMode chargingMode, String description) throws DLIException {
        try {
            QueueInfo queueInfo = new QueueInfo();
            queueInfo.setQueueName(queueName);
            queueInfo.setCuCount(cuCount);
            queueInfo.setChargingMode(chargingMode.getValue());
            queueInfo.setDescription(description);
            ResponseQueueInfo response = this.getRestApi().createQueue(this.getProjectId(), queueInfo, this.getAuthToken());
            if (!response.getIsSuccess()) {
                throw new DLIException(response.getMessage());
            }
            // Lists the queues again to return the new queue; if the listing does not contain it
            // yet, getQueue throws even though creation succeeded.
            return getQueue(queueName);
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public Database createDatabase(String databaseName) throws DLIException {
        // Delegates with a null description.
        return createDatabase(databaseName, null);
    }

    public Database createDatabase(String databaseName, String description) throws DLIException {
        DatabaseInfo databaseInfo = new DatabaseInfo();
        databaseInfo.setDatabaseName(databaseName);
        databaseInfo.setDescription(description);
        try {
            ResponseInfo response = this.getRestApi().createDatabase(this.getProjectId(), databaseInfo, this.getAuthToken());
            if (!response.getIsSuccess()) {
                throw new DLIException(response.getMessage());
            }
            // Re-lists the databases to return the created one, with the same lookup rule as
            // getQueue.
            return getDatabase(databaseName);
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public Database getDatabase(String databaseName) throws DLIException {
        List<Database> databases = listAllDatabases();
        for(Database database : databases) {
            // The match ignores case, so a request for "Sales" finds a database listed as "sales".
            if(database.getDatabaseName().equalsIgnoreCase(databaseName)) {
                return database;
            }
        }
        throw new DLIException("There is no database named "+databaseName);
    }

    public List<Database> listAllDatabases() throws DLIException {
        List<Database> databases = new ArrayList<>();
        try {
            DatabaseResult result = this.getRestApi().listAllDatabases(this.getProjectId(), this.getAuthToken());
            if (!result.getIsSuccess()) {
                throw new DLIException(result.getMessage());
            }
            List<DatabaseInfo> databaseList = result.getDatabases();
            for (DatabaseInfo dbInfo : databaseList) {
                Database database = new Database(
                        dbInfo.getDatabaseName(),
                        dbInfo.getDescription(),
                        dbInfo.getOwner(),
                        dbInfo.getTableNumber(), this);
                databases.add(database);
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return databases;
    }

    public List<JobResultInfo> listAllJobs() throws DLIException {
        // Lists all job types and passes null for both start and end.
        return listAllJobs((Long)null, (Long)null, JobType.ALL);
    }

    public List<JobResultInfo> listAllJobs(JobType jobType) throws DLIException {
        return listAllJobs((Long)null, (Long)null, jobType);
    }

    /**
     * Example: with 250 jobs it fetches pages 1, 2 and 3 with 100, 100 and 50 entries, and stops
     * because 50 is less than 100. With exactly 200 jobs it makes a third request, which returns 0
     * entries and ends the loop.
     */
    public List<JobResultInfo> listAllJobs(Long start, Long end, JobType jobType) throws DLIException {
        List<JobResultInfo> jobResultInfos = new ArrayList<>();
        int i = 1;
        while(true) {
            List<JobResultInfo> jobInfos = this.listAllJobs(MAX_PAGE_SIZE, i, start, end, jobType);
            jobResultInfos.addAll(jobInfos);
            if(jobInfos.size() < MAX_PAGE_SIZE) {
                break;
            }
            i++;
        }
        return jobResultInfos;
    }

    public List<JobResultInfo> listAllJobs(Integer pageSize, Integer currentPage, JobType jobType) throws DLIException {
        return this.listAllJobs(pageSize, currentPage, null, null, jobType);
    }

    public List<JobResultInfo> listAllJobs(Integer pageSize, Integer currentPage, Long start, Long end, JobType jobType) throws DLIException {
        try {
            JobListResult response = this.getRestApi().listAllJobs(this.getProjectId(), this.getAuthToken(),
                    pageSize, currentPage, start, end, jobType.name());
            if (!response.getIsSuccess()) {
                throw new DLIException(response.getMessage());
            }
            List<JobListInfo> jobListInfos = response.getJobs();
            List<JobResultInfo> jobResultInfos = new ArrayList<>();
            for (JobListInfo jobListInfo : jobListInfos) {
                // Each entry in the listing is converted into its own JobResultInfo, in the order
                // the server returned them.
                JobResultInfo jobResultInfo = new JobResultInfo(jobListInfo);
                jobResultInfos.add(jobResultInfo);
            }
            return jobResultInfos;
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }

    }

    /**
     * queryJobResultInfo
     *
     * @param jobId jobId
     * @return JobResultInfo
     * @throws DLIException DLIException
     */
    public JobResultInfo queryJobResultInfo(String jobId) throws DLIException {
        try {
            // Queries the status of a single job by id and wraps the reply in a JobResultInfo.
            StatusResult response = this.getRestApi().getJobStatus(this.getProjectId(), jobId, this.getAuthToken());
            if (!response.getIsSuccess()) {
                throw new DLIException(response.getMessage());
            }
            return new JobResultInfo(response);
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    /**
     * Pages through the SQL jobs with the same stop rule as listAllJobs, stopping at the first
     * page with fewer than 100 entries.
     */
    public List<JobResultInfo> listSQLJobs() throws DLIException {
        List<JobResultInfo> jobResultInfos = new ArrayList<>();
        int i = 1;
        while(true) {
            List<JobResultInfo> jobInfos = this.listSQLJobs(MAX_PAGE_SIZE, i);
            jobResultInfos.addAll(jobInfos);
            if(jobInfos.size() < MAX_PAGE_SIZE) {
                break;
            }
            i++;
        }
        return jobResultInfos;
    }

    /**
     * Returns one page only; the caller chooses the page size and page number.
     */
    public List<JobResultInfo> listSQLJobs(Integer pageSize, Integer currentPage) throws DLIException {
        try {
            JobListResult response = this.getRestApi().listSqlJobs(this.getProjectId(),
                    this.getAuthToken(), pageSize, currentPage);
            if (!response.getIsSuccess()) {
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
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public void cancelJob(String jobId) throws DLIException {
        // A null id is rejected before any request is made.
        if (jobId == null) {
            throw new DLIException("No job in progress,cancel failed");
        }
        try {
            ResponseInfo response = this.getRestApi().cancelJob(this.getProjectId(), jobId, this.getAuthToken());
            if (!response.getIsSuccess()) {
                throw new DLIException(response.getMessage());
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public Cluster createCluster(String clusterName, int cuCount, String description) throws DLIException {
        try {
            CreateClusterRequest request = new CreateClusterRequest();
            request.setClusterName(clusterName);
            request.setCuCount(cuCount);
            request.setDescription(description);
            // The create response is not inspected; success is judged by the absence of an
            // ApiException and by getCluster then finding the cluster.
            getRestApi().createCluster(getProjectId(), getAuthToken(), request, null);
            return getCluster(clusterName);
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    public Cluster getCluster(String clusterName) throws DLIException {
        List<Cluster> clusters = listAllClusters();
        for (Cluster cluster : clusters) {
            //cluster name is not case sensitive
            if (cluster.getClusterName().equalsIgnoreCase(clusterName)) {
                return cluster;
            }
        }
        throw new DLIException("There is no Cluster named " + clusterName);
    }

    public List<Cluster> listAllClusters() throws DLIException {
        List<Cluster> clusters = new ArrayList<>();
        try {
            ClusterInfos result = this.getRestApi().listCluster(this.getProjectId(), this.getAuthToken());
            // A null cluster list gives an empty result rather than an exception, and unlike the
            // queue and database listings there is no isSuccess check.
            if (result.getClusters() != null) {
                List<ClusterInfo> clusterInfos = result.getClusters();
                for (ClusterInfo clusterInfo : clusterInfos) {
                    Cluster cluster = new Cluster(
                            clusterInfo.getClusterName(),
                            clusterInfo.getOwner(),
                            clusterInfo.getCuCount(),
                            clusterInfo.getDescription(),
                            clusterInfo.getCreateTime(),
                            clusterInfo.getStatus(), this);
                    clusters.add(cluster);
                }
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return clusters;
    }

    public List<PackageResource> uploadResources(String kind, String[] paths, String description) throws DLIException {
        List<PackageResource> packageResources = new ArrayList<>();
        try {
            PkgResourceRequest request = new PkgResourceRequest();
            request.setKind(kind);
            // Arrays.asList needs a non-null array and returns a fixed-size list backed by paths.
            request.setPaths(Arrays.asList(paths));
            request.setModule(null);
            request.setDescription(description);
            ResourceMsg response = this.getRestApi().uploadResources(this.getProjectId(), request, this.getAuthToken(), null);
            // Makes one getResource request per returned name, so N names mean 1 + N requests. If
            // any lookup throws, the resources gathered so far are discarded.
            for (String resourceName : response.getResourceNames()) {
                packageResources.add(getResource(resourceName));
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return packageResources;
    }

    public PackageResource getResource(String resourceName) throws DLIException {
        PackageResource packageResource = null;
        try {
            // Any ApiException is rethrown, so the null initial value is never returned.
            PkgResourceInfo result = this.getRestApi().getResourceInfo(this.getProjectId(), resourceName, this.getAuthToken());
            packageResource = new PackageResource(result);
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return packageResource;
    }

    public Resources listAllResources() throws DLIException {
        Resources resources = null;
        try {
            ResourceInfos result = this.getRestApi().listResources(this.getProjectId(), this.getAuthToken(), null);
            // When the API returns no result body, the method returns null instead of an empty
            // Resources.
            if(result != null) {
                List<PkgResourceInfo> pkgResourceInfos = result.getResources();
                // Both arrays are sized to their lists and filled index by index, so the order
                // follows the server's listing.
                PackageResource[] packageResources = new PackageResource[pkgResourceInfos.size()];
                for (int i = 0; i < pkgResourceInfos.size(); i++) {
                    packageResources[i] = new PackageResource(pkgResourceInfos.get(i));
                }
                List<ModuleResourceInfo> moduleResourceInfos = result.getModules();
                ModuleResource[] moduleResources = new ModuleResource[moduleResourceInfos.size()];
                for (int i = 0; i < moduleResourceInfos.size(); i++) {
                    moduleResources[i] = new ModuleResource(moduleResourceInfos.get(i));
                }
                // The Resources object keeps this client together with both arrays.
                resources = new Resources(packageResources, moduleResources, this);
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return resources;
    }

    public List<SparkJobResultInfo> listAllBatchJobs(String clusterName, int from, int size) throws DLIException {
        List<SparkJobResultInfo> jobResultInfos = new ArrayList<>();
        try {
            // Passes from and size straight through and fetches a single page, without
            // auto-paging.
            SessionInfos sessionInfos = this.getRestApi().getBatchList(this.getProjectId(), this.getAuthToken(), clusterName, from, size);
            // A null session list gives an empty result.
            if(sessionInfos.getSessions() != null) {
                for(SessionInfo sessionInfo : sessionInfos.getSessions()) {
                    jobResultInfos.add(new SparkJobResultInfo(sessionInfo));
                }
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return jobResultInfos;
    }

    public List<SparkJobResultInfo> listAllSessionJobs(String clusterName, int from, int size) throws DLIException {
        List<SparkJobResultInfo> jobResultInfos = new ArrayList<>();
        try {
            // Same as listAllBatchJobs, but reads the session list instead of the batch list.
            SessionInfos sessionInfos = this.getRestApi().getSessionList(this.getProjectId(), this.getAuthToken(), clusterName, from, size);
            if(sessionInfos.getSessions() != null) {
                for(SessionInfo sessionInfo : sessionInfos.getSessions()) {
                    jobResultInfos.add(new SparkJobResultInfo(sessionInfo));
                }
            }
        } catch (ApiException e) {
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
        return jobResultInfos;
    }
}
