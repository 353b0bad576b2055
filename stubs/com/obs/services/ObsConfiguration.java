/*
 * Stand-in for the OBS client library's ObsConfiguration (the vendor's jar is not used). The OBS stand-in keeps
 * objects on this machine, so the settings are accepted and not used.
 */
package com.obs.services;

public class ObsConfiguration {
    public void setSocketTimeout(int socketTimeout) {
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setEndPoint(String endPoint) {
    }
}
