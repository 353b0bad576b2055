/*
 * Stand-in for the API-gateway signer library's Client (com.cloud.apigateway.sdk.utils.Client): the vendor's jar is
 * not used. Signs a request with "SDK-HMAC-SHA256": hex HMAC-SHA256 with the secret key over the canonical request
 * (method, path, sorted query, signed headers, SHA-256 of the body). The DLI service stand-in verifies with
 * {@link #signature}.
 */
package com.cloud.apigateway.sdk.utils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Client {
    private static final String ALGORITHM = "SDK-HMAC-SHA256";
    private static final String DATE_HEADER = "X-Sdk-Date";
    private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Builds the okhttp3 request for {@code request} with the Host, X-Sdk-Date and Authorization headers
     * ({@code Authorization: SDK-HMAC-SHA256 Access=<ak>, SignedHeaders=host;x-sdk-date, Signature=<hex>}).
     */
    public static okhttp3.Request signOkhttp(Request request) throws Exception {
        HttpUrl base = HttpUrl.parse(request.getUrl());
        if (base == null) {
            throw new IllegalArgumentException("Invalid url: " + request.getUrl());
        }
        HttpUrl.Builder urlBuilder = base.newBuilder();
        for (Map.Entry<String, List<String>> param : request.getQueryStringParams().entrySet()) {
            for (String value : param.getValue()) {
                urlBuilder.addQueryParameter(param.getKey(), value);
            }
        }
        HttpUrl url = urlBuilder.build();

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        String host = url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();

        Map<String, String> signedHeaders = new TreeMap<>();
        signedHeaders.put("host", host);
        signedHeaders.put("x-sdk-date", date);
        String body = request.getBody() == null ? "" : request.getBody();
        String sig = signature(request.getMethod(), url.encodedPath(), request.getQueryStringParams(), signedHeaders,
            body, request.getSecret());

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody requestBody = null;
        if (request.getBody() != null || HttpMethod.requiresRequestBody(request.getMethod())) {
            requestBody = RequestBody.create(JSON, body);
        }
        return builder.method(request.getMethod(), requestBody)
            .header("Host", host)
            .header(DATE_HEADER, date)
            .header("Authorization", ALGORITHM + " Access=" + request.getKey() + ", SignedHeaders="
                + String.join(";", signedHeaders.keySet()) + ", Signature=" + sig)
            .build();
    }

    /**
     * Hex HMAC-SHA256 with {@code sk} over the canonical request:
     * {@code METHOD \n path \n query \n headers \n signed-header-names \n hex(sha256(body))}.
     *
     * @param path          the encoded path as sent on the wire (e.g. {@code /v1.0/pid/jobs/submit-job})
     * @param query         decoded query parameters (may be null); keys and values are sorted and percent-encoded
     * @param signedHeaders the signed headers by name (names are compared lower case, values trimmed)
     * @param body          the request body as sent (null means empty)
     */
    public static String signature(String method, String path, Map<String, List<String>> query,
        Map<String, String> signedHeaders, String body, String sk) {
        StringBuilder canonical = new StringBuilder();
        canonical.append(method.toUpperCase(Locale.ROOT)).append('\n').append(path).append('\n');

        List<String> pairs = new ArrayList<>();
        if (query != null) {
            for (Map.Entry<String, List<String>> param : new TreeMap<>(query).entrySet()) {
                List<String> values = new ArrayList<>(param.getValue());
                values.sort(null);
                for (String value : values) {
                    pairs.add(encode(param.getKey()) + "=" + encode(value));
                }
            }
        }
        canonical.append(String.join("&", pairs)).append('\n');

        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue() == null ? "" : header.getValue().trim());
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonical.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        canonical.append(String.join(";", headers.keySet())).append('\n');
        try {
            canonical.append(hex(MessageDigest.getInstance("SHA-256")
                .digest((body == null ? "" : body).getBytes(StandardCharsets.UTF_8))));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((sk == null ? "" : sk).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Sign request failed", e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
