/*
 * Variable-length char type that keeps its maximum size as the single string parameter of
 * PrimitiveType.
 */
package com.huawei.dli.sdk.meta.types;

import java.util.Collections;

public class VarcharType extends PrimitiveType {
    public VarcharType(int size) {
        super(TypeName.VARCHAR, Collections.singletonList(String.valueOf(size)));
    }

    public int getSize() {
        assert getParameters().size() == 1;
        return Integer.parseInt(getParameters().get(0));
    }
}
