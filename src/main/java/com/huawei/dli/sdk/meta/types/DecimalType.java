/*
 * Decimal type storing precision and scale as the two string parameters of PrimitiveType, so new
 * DecimalType(10, 2) is named decimal(10,2).
 */
package com.huawei.dli.sdk.meta.types;

import java.util.Arrays;

public class DecimalType extends PrimitiveType {

    public DecimalType(int precision, int scale) {
        super(TypeName.DECIMAL, Arrays.asList(String.valueOf(precision), String.valueOf(scale)));
    }

    public int getPrecision() {
        assert getParameters().size() == 2;
        return Integer.parseInt(getParameters().get(0));
    }

    public int getScale() {
        assert getParameters().size() == 2;
        return Integer.parseInt(getParameters().get(1));
    }
}
