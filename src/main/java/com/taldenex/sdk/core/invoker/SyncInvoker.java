/*
 * Runs a request synchronously by passing the client's asynchronous HTTP call to the inherited
 * retry and blocking on the returned future.
 */
package com.taldenex.sdk.core.invoker;

import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.exception.SdkException;
import com.taldenex.sdk.core.http.HttpRequestDef;

import java.util.concurrent.ExecutionException;

/**
 * 同步调用 基于带重试的异步调用并等待其结果
 */
public class SyncInvoker<R, S> extends BaseInvoker<R, S, SyncInvoker<R, S>> {

	public SyncInvoker(R req, HttpRequestDef<R, S> meta, HcClient hcClient) {
		super(req, meta, hcClient);
	}

	public S invoke() {
		try {
			return this.retry(() -> {
				return this.hcClient.asyncInvokeHttp(this.req, this.meta, this.exchange, this.extraHeaders);
			}).get();
		} catch (ExecutionException e) {
			// The future's failure cause is rethrown directly, and the cast requires it to be an
			// SdkException; an interrupted wait is wrapped in a new SdkException instead.
			throw (SdkException) e.getCause();
		} catch (InterruptedException e) {
			throw new SdkException(e);
		}
	}
}
