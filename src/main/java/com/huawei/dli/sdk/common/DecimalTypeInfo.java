/*
 * Describes a DECIMAL type with a precision and scale, checks them when the object is built, and
 * prints itself as decimal(p,s). The no-argument constructor uses precision 38 and scale 5.
 */
package com.huawei.dli.sdk.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalTypeInfo extends AbstractPrimitiveTypeInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecimalTypeInfo.class);

    /**
     * Also the largest precision allowed, which in turn bounds scale to at most 37.
     */
    public static final int DEFAULT_PRECISION = 38;

    public static final int DEFAULT_SCALE = 5;

    private int precision;

    private int scale;

    public DecimalTypeInfo() {
        this(DEFAULT_PRECISION, DEFAULT_SCALE);
    }

    /**
     * Checks the pair before storing it, and the fields have no setters, so any constructed object
     * holds a valid precision and scale.
     */
    public DecimalTypeInfo(int precision, int scale) {
        super(DataType.DECIMAL);
        validateParameter(precision, scale);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public String toString() {
        // For precision 10 and scale 2 this yields decimal(10,2), with no space after the comma.
        return String.format("%s(%s,%s)", super.getDataType().getName(), precision, scale);
    }

    /**
     * Each failing check logs and then throws IllegalArgumentException. For example, (39,2) fails
     * the precision range, and (10,12) passes both ranges but fails the scale <= precision check.
     */
    private void validateParameter(int precision, int scale) {
        if (precision < 1 || precision > DEFAULT_PRECISION) {
            LOGGER.error("Decimal precision " + precision + " out of range: [1, " + DEFAULT_PRECISION + "]");
            throw new IllegalArgumentException(
                    "Decimal precision " + precision + " out of range: [1, " + DEFAULT_PRECISION + "]");
        }
        if (scale < 0 || scale > DEFAULT_PRECISION - 1) {
            LOGGER.error("Decimal scale " + scale + " out of range: [0, " + (DEFAULT_PRECISION - 1) + "]");
            throw new IllegalArgumentException(
                    "Decimal scale " + scale + " out of range: [0, " + (DEFAULT_PRECISION - 1) + "]");
        }
        if (scale > precision) {
            LOGGER.error("Decimal precision must be larger than or equal to scale");
            throw new IllegalArgumentException("Decimal precision must be larger than or equal to scale");
        }
    }

    public int getPrecision(){
        return precision;
    }

    public int getScale(){
        return scale;
    }
}
