/*
 * Wraps one request as an asynchronous call: invoke passes the client's asynchronous HTTP call to
 * the inherited retry and returns the resulting future without waiting.
 */
package com.taldenex.sdk.core.invoker;

import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.http.HttpRequestDef;

import java.util.concurrent.CompletableFuture;

/**
 * 异步调用 将请求转化为 CompletableFuture
 */
public class AsyncInvoker<R, S> extends BaseInvoker<R, S, AsyncInvoker<R, S>> {
	public AsyncInvoker(R req, HttpRequestDef<R, S> meta, HcClient hcClient) {
		super(req, meta, hcClient);
	}

	public CompletableFuture<S> invoke() {
		return this.retry(() -> {
			return this.hcClient.asyncInvokeHttp(this.req, this.meta, this.exchange, this.extraHeaders);
		});
	}
}
