/*
 * Function from T to R whose apply may throw the checked DLIException.
 */
package com.huawei.dli.sdk.function;

import com.huawei.dli.sdk.exception.DLIException;

@FunctionalInterface
public interface DliFunction<T, R> {
  R apply(T t) throws DLIException;
}
