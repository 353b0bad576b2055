package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.write.DataBlock;
import com.huawei.dli.sdk.write.IterableInputStream;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.AppendObjectResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsProxy {
    private static final Logger log = LoggerFactory.getLogger(ObsProxy.class);
    private static final int MAX_RETRY_TIMES = 3;
    private final ObsClient client;

    public ObsProxy(ObsClient client) {
        this.client = client;
    }

    public String getBucketName(String fullPath) {
        try {
            URI url = new URI(fullPath);
            return url.getHost();
        } catch (URISyntaxException e) {
            log.error("Failed to get bucket name from full path");
        }
        return null;
    }

    public String getObjectPrefix(String fullPath) {
        try {
            URI url = new URI(fullPath);
            return StringUtils.removeStart(url.getPath(), "/");
        } catch (URISyntaxException e) {
            log.error("Failed to get object key from full path");
        }
        return null;
    }

    public List<ObsObject> listObjects(String bucketName, String objPrefix) {
        ListObjectsRequest listObjReq = new ListObjectsRequest();
        listObjReq.setBucketName(bucketName);
        listObjReq.setPrefix(objPrefix);
        // Each listing page holds at most 1000 keys; the loop below collects all pages.
        listObjReq.setMaxKeys(1000);
        ObjectListing objListing;
        List<ObsObject> obsObjList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        do {
            objListing = client.listObjects(listObjReq);
            // Objects whose content length is 0 are left out of the result.
            obsObjList.addAll(objListing.getObjects()
                    .stream()
                    .filter(object -> object.getMetadata().getContentLength() > 0)
                    .collect(Collectors.toList()));

            // The next marker makes the following request resume after the last key returned; the
            // loop stops once a page is not truncated.
            listObjReq.setMarker(objListing.getNextMarker());
        } while (objListing.isTruncated());
        long endTime = System.currentTimeMillis();
        log.info("Get objects total cost: {}ms", endTime - startTime);
        return obsObjList;
    }

    public InputStream getObjectStream(String bucketName, String objKey) throws DLIException {
        GetObjectRequest getObjReq = new GetObjectRequest(bucketName, objKey);
        try {
            return client.getObject(getObjReq).getObjectContent();
        } catch (ObsException e) {
            // A missing object yields null rather than an exception, so callers must check for
            // null.
            if (e.getResponseCode() == 404) {
                log.warn("The obs object({}) to get is not fount", objKey);
                return null;
            } else {
                throw new DLIException("Failed to get obs object(" + objKey + ") content", e);
            }
        }
    }

    public AppendObjectResult appendObject(String bucketName, String objKey, List<DataBlock> dataBlocks) {
        // A position of -1 means no position is set on the request.
        return appendObject(bucketName, objKey, -1, dataBlocks);
    }

    public AppendObjectResult appendObject(String bucketName, String objKey, long position, List<DataBlock> dataBlocks) {
        AppendObjectRequest appendObjReq = new AppendObjectRequest();
        appendObjReq.setBucketName(bucketName);
        appendObjReq.setObjectKey(objKey);
        if (position != -1) {
            appendObjReq.setPosition(position);
        }

        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            // The iterator and stream are rebuilt on every attempt because a failed attempt may
            // already have consumed part of the input; each retry re-reads the blocks from the
            // start of the list.
            Iterator<DataBlock> iterator = dataBlocks.iterator();
            InputStream inputStream = null;
            try {
                inputStream =
                        new IterableInputStream<>(iterator, DataBlock::getData, DataBlock::getLength);
                appendObjReq.setInput(inputStream);
                return client.appendObject(appendObjReq);
            } catch (ObsException e) {
                String exceptionMsg = ExceptionUtils.getStackTrace(e);
                // Retryable failures are recognised only by text in the stack trace; any other
                // ObsException is rethrown unchanged rather than wrapped.
                if (exceptionMsg.contains("Connection reset") || exceptionMsg.contains("Broken pipe")) {
                    log.warn("Append object failed, may be connection closed by obs, so reconnect it!", e);
                } else {
                    throw e;
                }
            } finally {
                // The stream is closed after every attempt, including a successful one, whose
                // result has already been obtained by then.
                IOUtils.closeQuietly(inputStream, c -> {});
            }
        }
        // Reached only after three retryable failures, in which case null is returned instead of
        // throwing.
        return null;
    }
}
