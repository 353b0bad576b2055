/* Stand-in for the OBS client library's ObjectMetadata (the vendor's jar is not used). */
package com.obs.services.model;

public class ObjectMetadata {
    private Long contentLength;

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }
}
