/*
 * Array data type wrapping one element type, named in SQL form such as array<int> from that
 * element's name.
 */
package com.huawei.dli.sdk.meta.types;

public class ArrayType extends DataType {
    private final DataType elemType;

    @Override
    public String getName() {
        return String.format("array<%s>", elemType.getName());
    }

    public ArrayType(DataType elemType) {
        this.elemType = elemType;
    }

    public DataType getElemType() {
        return elemType;
    }
}
