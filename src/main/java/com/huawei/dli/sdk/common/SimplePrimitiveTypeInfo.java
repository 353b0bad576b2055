/*
 * Type descriptor whose text form is just the type's lowercase name, for example int for INT.
 */
package com.huawei.dli.sdk.common;

public class SimplePrimitiveTypeInfo extends AbstractPrimitiveTypeInfo {

    private DataType dataType;

    public SimplePrimitiveTypeInfo(DataType dataType) {
        super(dataType);
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return dataType.getName();
    }
}
