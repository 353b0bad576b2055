/* Stand-in for the OBS client library's AppendObjectResult (the vendor's jar is not used). */
package com.obs.services.model;

public class AppendObjectResult {
    private final String objectKey;
    private final long nextPosition;

    public AppendObjectResult(String objectKey, long nextPosition) {
        this.objectKey = objectKey;
        this.nextPosition = nextPosition;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public long getNextPosition() {
        return nextPosition;
    }
}
