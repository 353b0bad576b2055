/*
 * Stand-in for the OBS client library's ObsConfiguration (the vendor's jar is not used). The OBS stand-in keeps
 * objects on this machine, so the settings are only held.
 */
package com.obs.services;

public class ObsConfiguration {
    private int socketTimeout;
    private int connectionTimeout;
    private String endPoint;

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }
}
