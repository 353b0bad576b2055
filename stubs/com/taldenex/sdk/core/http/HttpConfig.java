/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): HTTP settings; the proxy is applied by HcClient. */
package com.taldenex.sdk.core.http;

import lombok.Getter;

@Getter
public class HttpConfig {
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    public static HttpConfig getDefaultHttpConfig() {
        return new HttpConfig();
    }

    public HttpConfig withProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public HttpConfig withProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public HttpConfig withProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
        return this;
    }

    public HttpConfig withProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        return this;
    }
}
