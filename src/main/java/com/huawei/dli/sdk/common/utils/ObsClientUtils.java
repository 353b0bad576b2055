/*
 * Wraps OBS object storage access for a single endpoint. It keeps two clients. An ObsClient is
 * built from the instance's stored keys and handed out by getObsClient. A SecretFlexibleObsClient
 * is created once, lazily, and shared by listObjects and getObjectStream, which pass credentials
 * on each call. Both clients get the same socket and connection timeouts from initConf.
 * closeObsClient releases only the key-bound client.
 */
package com.huawei.dli.sdk.common.utils;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.SecretFlexibleObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(ObsClientUtils.class);
    private static final int OBS_SOCKET_TIMEOUT = 3 * 1000 * 1000; // 3000s
    private static final int OBS_CONNECTION_TIMEOUT = 1000 * 1000; // 1000s
    /**
     * The lock is static, so creation of the flexible client is serialized across all instances,
     * not just this one.
     */
    private static final Object ACTIVE_CLIENT_LOCK = new Object();

    private final String endpoint;
    private String ak;
    private String sk;

    private ObsClient obsClient;

    /**
     * Volatile so that the double-checked creation in getOrCreateSecClient publishes a fully built
     * client to other threads.
     */
    private volatile SecretFlexibleObsClient secObsClient;

    public ObsClientUtils(String endpoint) {
        this.endpoint = endpoint;
    }

    public ObsClientUtils(String endpoint, String ak, String sk) {
        this.endpoint = endpoint;
        this.ak = ak;
        this.sk = sk;
    }

    private SecretFlexibleObsClient getOrCreateSecClient() {
        if (secObsClient == null) {
            synchronized (ACTIVE_CLIENT_LOCK) {
                if (secObsClient == null) {
                    secObsClient = new SecretFlexibleObsClient(initConf());
                }
            }
        }

        return secObsClient;
    }

    public ObsClient getObsClient() {
        if (obsClient == null) {
            // Built on the first call and reused until closeObsClient clears it; a later call then
            // builds a new one.
            obsClient = new ObsClient(ak, sk, initConf());
        }

        return obsClient;
    }

    private ObsConfiguration initConf() {
        ObsConfiguration config = new ObsConfiguration();
        config.setSocketTimeout(OBS_SOCKET_TIMEOUT);
        config.setConnectionTimeout(OBS_CONNECTION_TIMEOUT);
        config.setEndPoint(endpoint);

        return config;
    }

    public void closeObsClient() {
        if (obsClient != null) {
            try {
                obsClient.close();
            } catch (IOException e) {
                logger.error("close obs client failed", e);
            } finally {
                // Cleared even when close fails, so the next getObsClient call builds a fresh
                // client.
                obsClient = null;
            }
        }
    }

    public List<ObsObject> listObjects(String ak, String sk, String bucketName, String objPrefix) {
        ListObjectsRequest listObjReq = new ListObjectsRequest();
        listObjReq.setBucketName(bucketName);
        listObjReq.setPrefix(objPrefix);
        // Fetches pages of at most 1000 keys. Each page's next marker becomes the start of the
        // following request, until the listing is no longer truncated.
        listObjReq.setMaxKeys(1000);
        List<ObsObject> obsObjList = new ArrayList<>();

        long startTime = System.currentTimeMillis();
        ObjectListing objListing;
        do {
            objListing = getOrCreateSecClient().listObjects(listObjReq, ak, sk);
            // Objects with zero content length are dropped, so only entries that hold data are
            // returned.
            obsObjList.addAll(objListing.getObjects().stream()
                    .filter(object -> object.getMetadata().getContentLength() > 0)
                    .collect(Collectors.toList()));
            listObjReq.setMarker(objListing.getNextMarker());
        } while (objListing.isTruncated());
        long endTime = System.currentTimeMillis();
        logger.info("get objects total cost: {}ms", endTime - startTime);

        return obsObjList;
    }

    public InputStream getObjectStream(String ak, String sk, String bucketName, String objKey) {
        GetObjectRequest getObjReq = new GetObjectRequest(bucketName, objKey);

        try {
            return getOrCreateSecClient().getObject(getObjReq, ak, sk).getObjectContent();
        } catch (ObsException e) {
            // A missing object (HTTP 404) returns null instead of throwing, so callers must check
            // for null. Other OBS errors become a RuntimeException that names the key.
            if (e.getResponseCode() == 404) {
                logger.warn("The obs object({}) to get is not fount", objKey);
                return null;
            }

            throw new RuntimeException("Failed to get obs object(" + objKey + ") content", e);
        }

    }
}
