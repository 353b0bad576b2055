/*
 * Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): what SyncInvoker/AsyncInvoker (the project's own)
 * extend. No retry policy is ever set by the callers, so retry makes the call once.
 */
package com.taldenex.sdk.core.invoker;

import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.http.HttpRequestDef;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public abstract class BaseInvoker<R, S, B extends BaseInvoker<R, S, B>> {
    protected final R req;
    protected final HttpRequestDef<R, S> meta;
    protected final HcClient hcClient;
    protected Object exchange;
    protected final Map<String, String> extraHeaders = new LinkedHashMap<>();

    protected BaseInvoker(R req, HttpRequestDef<R, S> meta, HcClient hcClient) {
        this.req = req;
        this.meta = meta;
        this.hcClient = hcClient;
    }

    @SuppressWarnings("unchecked")
    public B addHeader(String name, String value) {
        extraHeaders.put(name, value);
        return (B) this;
    }

    protected CompletableFuture<S> retry(Supplier<CompletableFuture<S>> call) {
        return call.get();
    }
}
