/* Stand-in for the OBS client library's ListObjectsRequest (the vendor's jar is not used). */
package com.obs.services.model;

/**
 * Has no delimiter, unlike the library's request, so a listing here cannot group keys by folder.
 */
public class ListObjectsRequest {
    private String bucketName;
    private String prefix;
    private String marker;
    private int maxKeys;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public void setMaxKeys(int maxKeys) {
        this.maxKeys = maxKeys;
    }
}
