/*
 * Base for type descriptors that store a single DataType and return it, requiring each subclass to
 * supply its own text form.
 */
package com.huawei.dli.sdk.common;

public abstract class AbstractPrimitiveTypeInfo implements DataTypeInfo{

    private DataType dataType;

    public AbstractPrimitiveTypeInfo(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Leaves dataType null, so getDataType returns null for objects built this way.
     */
    public AbstractPrimitiveTypeInfo() {
    }

    @Override
    public DataType getDataType(){
        return dataType;
    }

    @Override
    public abstract String toString();
}
