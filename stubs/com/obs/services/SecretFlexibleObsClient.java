/*
 * Stand-in for the OBS client library's SecretFlexibleObsClient (the vendor's jar is not used): an ObsClient whose
 * keys come with each call. Same local storage as the ObsClient stand-in.
 */
package com.obs.services;

import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

public class SecretFlexibleObsClient extends ObsClient {
    public SecretFlexibleObsClient(ObsConfiguration config) {
        super(null, null, config);
    }

    public ObjectListing listObjects(ListObjectsRequest request, String accessKey, String secretKey) {
        return listObjects(request);
    }

    public ObsObject getObject(GetObjectRequest request, String accessKey, String secretKey) {
        return getObject(request);
    }
}
