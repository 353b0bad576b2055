/*
 * Signs every outgoing OkHttp request with AK/SK credentials before handing it to the base client.
 * newCall writes the request body into a BufferedSinkImpl to get its bytes. It then calls the
 * helper for the HTTP method, which builds an AccessServiceImpl from the stored service name,
 * region, AK and SK and returns the auth headers for the URL, plus the body bytes for POST and
 * PUT. Those headers and an X-Project-Id header are added to a rebuilt request. A helper that hits
 * a malformed URL or a DLIException prints the trace and returns null, and the request then goes
 * out unsigned.
 */
package com.huawei.dli.sdk.authentication;

import com.cloud.sdk.http.HttpMethodName;
import com.huawei.dli.sdk.exception.DLIException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Extends OkHttpClient so that every Call created through this instance passes through the signing
 * in newCall.
 */
public class AkskHttpClient extends OkHttpClient {
    private String serviceName;
    private String regionName;
    private String ak;
    private String sk;
    private String projectId;

    public AkskHttpClient(String serverEndPoint, String serverName,
        String accessKey, String secretKey, String projectId) {
        // The endpoint argument is kept as regionName, and each helper passes it to
        // AccessServiceImpl right after serviceName.
        this.regionName = serverEndPoint;
        this.serviceName = serverName;
        this.ak = accessKey;
        this.sk = secretKey;
        this.projectId = projectId;
    }

    private enum HttpMethod {
        GET("GET", 0),
        POST("POST", 1),
        DELETE("DELETE", 2),
        PUT("PUT", 3);

        private final int value;
        private final String name;

        HttpMethod(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Upper-cases before valueOf, so "post" maps to POST. Any other verb, such as HEAD or
         * PATCH, makes valueOf throw IllegalArgumentException, so newCall fails before any
         * signing.
         */
        public static HttpMethod fromName(String name) {
            return HttpMethod.valueOf(name.toUpperCase());
        }
    }

    // Signs the request with AK/SK and adds the resulting headers before executing it.
    @Override
    public Call newCall(Request request) {
        HttpMethod httpMethod = HttpMethod.fromName(request.method());
        String requestUrl = request.urlString();
        Map<String, String> headers = null;
        RequestBody reqBody = request.body();
        // Stays null for a request with no body; only the POST and PUT branches read it.
        BufferedSinkImpl bufferedSink = null;

        if (reqBody != null) {
            bufferedSink = new BufferedSinkImpl();
            try {
                // The sink keeps the byte array the body writes to it. An IOException is only
                // printed and leaves whatever was captured so far.
                reqBody.writeTo(bufferedSink);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        switch (httpMethod) {
        case GET:
            headers = get(requestUrl);
            break;
        case POST:
            headers = post(requestUrl, bufferedSink.getBody());
            break;
        case PUT:
            headers = put(requestUrl, bufferedSink.getBody());
            break;
        case DELETE:
            headers = delete(requestUrl);
            break;
        default:
            break;
        }
        // A null map means signing failed in a helper; the request is then sent unchanged, without
        // the X-Project-Id header either.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()){
                // addHeader appends, so a name the request already carries gets a second value
                // rather than being replaced; a new builder is made for each header.
                request = request.newBuilder().addHeader(entry.getKey(), entry.getValue()).build();
            }
            request = request.newBuilder().addHeader("X-Project-Id", projectId).build();
        }
        return super.newCall(request);
    }


    /**
     * Signs a body-less GET. Each call creates its own AccessServiceImpl and closes it in finally,
     * so no signer is reused across requests.
     */
    public Map<String, String> get(String requestUrl) {
        AccessService accessService = null;
        try {
            accessService = new AccessServiceImpl(serviceName, regionName, ak, sk);
            URL url = new URL(requestUrl);
            HttpMethodName httpMethod = HttpMethodName.GET;
            return accessService.accessAuth(url, httpMethod);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (DLIException e) {
            e.printStackTrace();
            return null;
        } finally {
            accessService.close();
        }

    }

    public Map<String, String> post(String requestUrl, byte[] postBody) {
        final AccessService accessService = new AccessServiceImpl(serviceName, regionName, ak, sk);
        try {
            URL url = new URL(requestUrl);
            InputStream content = new ByteArrayInputStream(postBody);
            HttpMethodName httpMethod = HttpMethodName.POST;
            // The content length is the full array size; for example, a 12-byte JSON body is
            // signed with length 12.
            return accessService.accessAuth(url, content, Long.valueOf(postBody.length), httpMethod);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (DLIException e) {
            e.printStackTrace();
            return null;
        } finally {
            accessService.close();
        }
    }

    /**
     * Same flow as get, with DELETE as the signed method.
     */
    public Map<String, String> delete(String requestUrl) {
        final AccessService accessService = new AccessServiceImpl(serviceName, regionName, ak, sk);
        try {
            URL url = new URL(requestUrl);
            HttpMethodName httpMethod = HttpMethodName.DELETE;
            return accessService.accessAuth(url, httpMethod);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (DLIException e) {
            e.printStackTrace();
            return null;
        } finally {
            accessService.close();
        }
    }

    /**
     * Same flow as post, signing with PUT and the body bytes.
     */
    public Map<String, String> put(String requestUrl, byte[] putBody) {
        final AccessService accessService = new AccessServiceImpl(serviceName, regionName, ak, sk);
        try {
            URL url = new URL(requestUrl);
            HttpMethodName httpMethod = HttpMethodName.PUT;
            InputStream content = new ByteArrayInputStream(putBody);
            return accessService.accessAuth(url, content, Long.valueOf(putBody.length), httpMethod);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (DLIException e) {
            e.printStackTrace();
            return null;
        } finally {
            accessService.close();
        }
    }
}
