/*
 * Wraps an ObsClient for the reader and writer code: it splits obs-style URIs into bucket and key
 * prefix, lists non-empty objects under a prefix, opens object streams and appends data to
 * objects. Listing pages through results with the marker returned by each response. Reading turns
 * a 404 into null, and appending retries on connection drops when the input stream can be rewound.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.exception.DLIException;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.AppendObjectResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsProxy {
    private static final Logger log = LoggerFactory.getLogger(ObsProxy.class);
    /**
     * Caps the attempts in appendObject, counting the first call.
     */
    private static final int MAX_RETRY_TIMES = 3;

    private final ObsClient client;

    public ObsProxy(ObsClient client) {
        this.client = client;
    }

    public String getBucketName(String fullPath) {
        URI url;
        try {
            url = new URI(fullPath);
            return url.getHost();
        } catch (URISyntaxException e) {
            log.error("Failed to get bucket name from full path");
        }
        return null;
    }

    public String getObjectPrefix(String fullPath) {
        URI url;
        try {
            url = new URI(fullPath);
            return StringUtils.removeStart(url.getPath(), "/");  // without first '/'
        } catch (URISyntaxException e) {
            log.error("Failed to get object key from full path");
        }
        return null;
    }

    /**
     * Requests pages of up to 1000 keys and keeps going while the listing is truncated. Objects
     * with zero content length are dropped, so empty files never reach a reader.
     */
    public List<ObsObject> listObjects(String bucketName, String objPrefix) {
        ListObjectsRequest listObjReq = new ListObjectsRequest();
        listObjReq.setBucketName(bucketName);
        listObjReq.setPrefix(objPrefix);
        listObjReq.setMaxKeys(1000);
        ObjectListing objListing;
        List<ObsObject> obsObjList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        do {
            objListing = client.listObjects(listObjReq);
            obsObjList.addAll(
                objListing.getObjects()
                    .stream()
                    .filter(object -> object.getMetadata().getContentLength() > 0L)
                    .collect(Collectors.toList())
            );
            // Each page's next marker starts the following request; without it the loop would ask
            // for the first page again forever.
            listObjReq.setMarker(objListing.getNextMarker());
        } while (objListing.isTruncated());

        long endTime = System.currentTimeMillis();
        log.info("Get objects total cost: {}ms", (endTime - startTime));
        return obsObjList;
    }

    /**
     * A missing object gives null instead of an exception. Any other OBS error is wrapped in
     * DLIException naming the key.
     */
    public InputStream getObjectStream(String bucketName, String objKey) throws DLIException {
        GetObjectRequest getObjReq = new GetObjectRequest(bucketName, objKey);
        try {
            ObsObject object = client.getObject(getObjReq);
            return object.getObjectContent();
        } catch (ObsException e) {
            if (e.getResponseCode() == 404) {
                log.warn("The obs object({}) to get is not fount", objKey);
                return null;
            }
            throw new DLIException("Failed to get obs object(" + objKey + ") content", e);
        }
    }

    /**
     * Position -1 means no position is set on the request.
     */
    public AppendObjectResult appendObject(String bucketName, String objKey, InputStream inputStream) {
        return appendObject(bucketName, objKey, -1, inputStream);
    }

    public AppendObjectResult appendObject(
            String bucketName, String objKey, long position, InputStream inputStream) {
        AppendObjectRequest appendObjReq = new AppendObjectRequest();
        appendObjReq.setBucketName(bucketName);
        appendObjReq.setObjectKey(objKey);
        // -1 leaves the append position unset
        if (position != -1) {
            appendObjReq.setPosition(position);
        }
        appendObjReq.setInput(inputStream);
        // Marking with Integer.MAX_VALUE lets reset rewind to the start however many bytes a
        // failed attempt consumed.
        boolean resettable = inputStream.markSupported();
        if (resettable) {
            inputStream.mark(Integer.MAX_VALUE);
        }

        // Only failures whose stack trace mentions "Connection reset" or "Broken pipe" are
        // retried, up to 3 attempts, and only when the stream can be reset to its start, so each
        // attempt sends all of it. Other OBS errors are rethrown, and 3 such failures in a row
        // return null.
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            try {
                return client.appendObject(appendObjReq);
            } catch (ObsException e) {
                String exceptionMsg = ExceptionUtils.getStackTrace(e);
                if (resettable && (exceptionMsg.contains("Connection reset") ||
                    exceptionMsg.contains("Broken pipe"))) {
                    log.warn("Append object failed, may be connection closed by obs, so reconnect it!", e);
                    try {
                        inputStream.reset();
                    } catch (IOException ioe) {
                        // If the stream cannot be rewound, the original OBS error is thrown
                        // instead of the IOException.
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
        return null;
    }
}
