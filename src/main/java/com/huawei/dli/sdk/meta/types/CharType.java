/*
 * Fixed-length char type whose size is kept as the single string parameter of PrimitiveType and
 * read back with parseInt.
 */
package com.huawei.dli.sdk.meta.types;

import java.util.Collections;

public class CharType extends PrimitiveType {

    public CharType(int size) {
        super(TypeName.CHAR, Collections.singletonList(String.valueOf(size)));
    }

    public int getSize() {
        assert getParameters().size() == 1;
        return Integer.parseInt(getParameters().get(0));
    }
}
