/*
 * Supplier of T whose get may throw the checked DLIException.
 */
package com.huawei.dli.sdk.function;

import com.huawei.dli.sdk.exception.DLIException;

@FunctionalInterface
public interface DliSupplier<T> {
  T get() throws DLIException;
}
