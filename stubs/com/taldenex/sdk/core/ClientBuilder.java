/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): builds a service client around one HcClient. */
package com.taldenex.sdk.core;

import com.taldenex.sdk.core.auth.BasicCredentials;
import com.taldenex.sdk.core.http.HttpConfig;

import java.util.List;
import java.util.function.Function;

public class ClientBuilder<C> {
    private final Function<HcClient, C> creator;
    private BasicCredentials credentials;
    private List<String> endpoints;
    private HttpConfig httpConfig = HttpConfig.getDefaultHttpConfig();

    public ClientBuilder(Function<HcClient, C> creator) {
        this.creator = creator;
    }

    public ClientBuilder<C> withCredential(BasicCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    public ClientBuilder<C> withEndpoints(List<String> endpoints) {
        this.endpoints = endpoints;
        return this;
    }

    public ClientBuilder<C> withHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
        return this;
    }

    public C build() {
        // Only the first endpoint reaches the HcClient; the SDK's builder gives the client the
        // whole list.
        return creator.apply(new HcClient(credentials, endpoints.get(0), httpConfig));
    }
}
