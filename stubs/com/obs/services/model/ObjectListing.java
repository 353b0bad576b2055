/* Stand-in for the OBS client library's ObjectListing (the vendor's jar is not used): one page of a listing. */
package com.obs.services.model;

import java.util.List;

public class ObjectListing {
    private final List<ObsObject> objects;
    private final boolean truncated;
    private final String nextMarker;

    public ObjectListing(List<ObsObject> objects, boolean truncated, String nextMarker) {
        this.objects = objects;
        this.truncated = truncated;
        this.nextMarker = nextMarker;
    }

    public List<ObsObject> getObjects() {
        return objects;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}
