/*
 * Functional interface producing a SyncInvoker, so building a third-party API call can be
 * deferred.
 */
package com.huawei.dli.sdk.function;

import com.taldenex.sdk.core.invoker.SyncInvoker;

/**
 * 适用于返回第三方api返回值的supplier函数式接口
 */
@FunctionalInterface
public interface ApiSupplier<T, R> {
  SyncInvoker<T, R> get();
}
