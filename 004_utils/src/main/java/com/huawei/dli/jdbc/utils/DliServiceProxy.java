/*
 * Sends job and metadata requests to the remote REST service and turns each HTTP response into a
 * typed response object. The constructor copies what it needs from a ConnectionResource, builds
 * the common URL prefix, and picks the access client and fixed headers according to the
 * authentication mode. Each public request method appends its own path to that prefix and calls
 * the client with the shared headers and the connection charset. It then passes the reply through
 * processResponse and wraps the resulting map.
 */
package com.huawei.dli.jdbc.utils;

import com.huawei.dli.jdbc.utils.aksk.http.HttpMethodName;
import com.huawei.dli.jdbc.utils.https.AccessService;
import com.huawei.dli.jdbc.utils.https.AkskAccessServiceImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;

public class DliServiceProxy implements IDliServiceProxy {
    public static final String DLI_SERVICE_NAME = "UQuery";
    private static final String X_AUTH_TOKEN_KEY = "X-Auth-Token";
    private static final String X_PROJECT_ID = "X-Project-Id";

    private String projectId;
    private String serviceVersion;
    private String queueName;
    private String charSet;
    private String protocol;
    /**
     * Built once in the constructor and sent with every request; it holds either the token header
     * or the project id header, never both.
     */
    private Map<String, String> headers;
    private String urlPrefix = null;
    private AccessService client = null;

    public DliServiceProxy(ConnectionResource connRes) {
        projectId = connRes.getProjectId();
        serviceVersion = ConnectionResource.SERVICE_VERSION;
        queueName = connRes.getQueueName();
        charSet = connRes.getCharSet();
        protocol = connRes.getProtocol().toString();

        headers = new HashMap<>();
        // The prefix is shared by all request URLs and joins the protocol, the endpoint (host, or
        // host:port when a port was given), the service version and the project id.
        urlPrefix = protocol + "://" + connRes.getEndpoint() + "/" + serviceVersion + "/" + projectId;

        // Any mode other than TOKEN takes the else branch; the AK/SK client receives the proxy
        // settings, service name, region and key pair, and requests carry the project id header
        // instead of a token.
        if (connRes.getAuthenticationMode() == ConnectionResource.AuthenticationMode.TOKEN) {
            // token authentication mode
            client = new AccessService(connRes.isUseHttpProxy(), connRes.getProxyHost(), connRes.getProxyPort());
            headers.put(X_AUTH_TOKEN_KEY, connRes.getToken());
        } else {
            // ak/sk authentication mode
            headers.put(X_PROJECT_ID, projectId);
            client = new AkskAccessServiceImpl(connRes.isUseHttpProxy(), connRes.getProxyHost(),
                    connRes.getProxyPort(), connRes.getServiceName(), connRes.getRegionName(), connRes.getAk(),
                    connRes.getSk());
        }
    }

    /**
     * Only status 200 counts as success: the body is decoded with the connection charset, parsed
     * as a JSON object and returned as the map. Any other status gives a map with is_success set
     * to "false" and message set to the body, or to the status code and reason phrase when the
     * body cannot be opened. If the body of a 200 reply cannot be opened, the error is reported
     * and null is returned.
     */
    @SuppressWarnings("rawtypes")
    protected Map processResponse(HttpResponse response) {
        if (response.getStatusLine().getStatusCode() == 200) {
            String responseBody = null;
            try {
                // convertStreamToString handles its own read errors, so this catch covers only
                // getContent failing.
                responseBody = convertStreamToString(response.getEntity().getContent());
            } catch (IOException e) {
                ExceptionReporter.getExceptionReporter().report(new IOException("Get response body failed!"));
                return null;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> map = JSONObject.fromObject(responseBody);  
            return map;
        } else {
            String message = null;
            try {
                message = convertStreamToString(response.getEntity().getContent());
            } catch (IOException e) {
                message = "Response status:" + response.getStatusLine().getStatusCode() + ", reason:"
                        + response.getStatusLine().getReasonPhrase();
            }
            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put("is_success", "false");
            resultMap.put("message", message);
            return resultMap;
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getCharSet() {
        return charSet;
    }

    @Override
    public ExecuteJobResponse execute(RequestExecuteSql request) throws DliException {
        String requestUrl = urlPrefix + "/queues/" + getQueueName() + "/jobs/submit-job";
        HttpResponse response = client.access(requestUrl, headers, request, getCharSet(), HttpMethodName.POST);
        @SuppressWarnings("rawtypes")
        Map entity = processResponse(response);
        return new ExecuteJobResponse(entity);
    }
    

    @Override
    public GetJobStatusResponse getJobStatus(String jobId) throws DliException {
        String requestUrl = urlPrefix + "/jobs/" + jobId + "/status";
        HttpResponse response = client.access(requestUrl, headers, null, getCharSet(), HttpMethodName.GET);
        @SuppressWarnings("rawtypes")
        Map map = processResponse(response);
        return new GetJobStatusResponse(map);
    }

    @Override
    public GetJobResultResponse getJobResult(RequestGetJobResult request) throws DliException {
        // Paging goes in the query string; the job id, page size and current page are taken from
        // the request as they are.
        String requestUrl = urlPrefix + "/queues/" + getQueueName() + "/jobs/" + request.getJob_id() + "?page-size="
                + request.getPage_size() + "&current-page=" + request.getCurrent_page();
        HttpResponse response = client.access(requestUrl, headers, null, getCharSet(), HttpMethodName.GET);
        @SuppressWarnings("rawtypes")
        Map map = processResponse(response);
        return new GetJobResultResponse(map);
        
        
    }

    @Override
    public CancelJobResponse cancelJob(String jobId) throws DliException {
        String requestUrl = urlPrefix + "/queues/" + getQueueName() + "/jobs/" + jobId;
        HttpResponse response = client.access(requestUrl, headers, null, getCharSet(), HttpMethodName.DELETE);
        @SuppressWarnings("rawtypes")
        Map map = processResponse(response);
        return new CancelJobResponse(map);
    }

    @Override
    public GetTablesResponse getTablesInfo(String db) throws DliException {
        // The database name is placed in the path, and with-detail=true is always added to the
        // query.
        String requestUrl = urlPrefix + "/databases/" + db + "?with-detail=true";
        HttpResponse response = client.access(requestUrl, headers, null, getCharSet(), HttpMethodName.GET);
        @SuppressWarnings("rawtypes")
        Map map = processResponse(response);
        return new GetTablesResponse(map);
    }
    
    @Override
    public DescribeTableResponse describeTableInfo(String db, String table) throws DliException {
        String requestUrl = urlPrefix + "/databases/" + db + "/tables/" + table ;
        HttpResponse response = client.access(requestUrl, headers, null, getCharSet(), HttpMethodName.GET);
        @SuppressWarnings("rawtypes")
        Map map = processResponse(response);
        return new DescribeTableResponse(map);
    }

    /**
     * Reads the stream line by line with the connection charset and appends "\n" after every line,
     * so CRLF endings become LF and a body without a final newline gains one. A read error is
     * reported and whatever was read so far is returned; the stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(charSet)));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            ExceptionReporter.getExceptionReporter().report(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                ExceptionReporter.getExceptionReporter().report(e);
            }
        }
        return sb.toString();
    }
}
