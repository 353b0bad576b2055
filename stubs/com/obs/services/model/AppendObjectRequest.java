/* Stand-in for the OBS client library's AppendObjectRequest (the vendor's jar is not used). */
package com.obs.services.model;

import java.io.InputStream;

/**
 * Holds only bucket, key, position and stream; the library's request also takes a file and
 * metadata.
 */
public class AppendObjectRequest {
    private String bucketName;
    private String objectKey;
    private long position;
    private InputStream input;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public InputStream getInput() {
        return input;
    }

    public void setInput(InputStream input) {
        this.input = input;
    }
}
