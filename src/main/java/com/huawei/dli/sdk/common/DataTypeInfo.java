/*
 * Describes a column type through its DataType plus a text form given by toString.
 */
package com.huawei.dli.sdk.common;

public interface DataTypeInfo {

    DataType getDataType();

    @Override
    String toString();
}
