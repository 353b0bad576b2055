package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.common.type.TypeInfoUtils;

/**
 * This is data types of DLI Table.
 *
 *
 */
public enum DataType {
    /**
     * INT type
     */
    INT("int", 0),
    /**
     * SMALLINT type
     */
    SMALLINT("smallint", 1),
    /**
     * BIGINT type
     */
    BIGINT("bigint", 2),
    /**
     * LONG type
     */
    LONG("long", 3),
    /**
     * SHORT type
     */
    SHORT("short", 4),
    /**
     * FLOAT type
     */
    FLOAT("float", 5),
    /**
     * DOUBLE type
     */
    DOUBLE("double", 6),
    /**
     * DECIMAL(precision,scale) : decimal(p,s)
     */
    DECIMAL("decimal", 7),
    /**
     * BOOLEAN type
     */
    BOOLEAN("boolean", 8),
    /**
     * STRING type
     */
    STRING("string", 9),
    /**
     * DATE type
     */
    DATE("date", 10),
    /**
     * TIMESTAMP type
     */
    TIMESTAMP("timestamp", 11),
    /**
     * TINYINT type
     */
    TINYINT("tinyint", 12),
    /**
     * STRUCT type
     */
    STRUCT("struct", 13),
    /**
     * ARRAY type
     */
    ARRAY("array", 14),
    /**
     * MAP type
     */
    MAP("map", 15);

    private final int value;
    private final String name;

    /**
     * Set name and value for DataType enumeration.
     * @param name sting name
     * @param value int value
     */
    DataType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * To match the enumeration according to the accepted strings.
     * @param typeName the string(type name) to be matched.
     * @return return the enumeration of DataType.
     */
    public static DataType fromName(String typeName) {
        // The DataType comes from the parsed DataTypeInfo, not from comparing typeName with the
        // constant names.
        DataTypeInfo dataTypeInfo = TypeInfoUtils.getDataTypeInfo(typeName);
        return dataTypeInfo.getDataType();
    }

    /**
     * Expects "(", "," and ")" in that order, each side holding an int; for example "decimal(10,
     * 2)" gives {10, 2}. If a mark is absent, substring throws; a non-numeric part throws
     * NumberFormatException.
     */
    private static int[] getParams(String param) {
        int open = param.indexOf("(");
        int comma = param.indexOf(",");
        int close = param.indexOf(")");
        String precisionText = param.substring(open + 1, comma);
        String scaleText = param.substring(comma + 1, close);
        int precision = Integer.parseInt(precisionText.trim());
        int scale = Integer.parseInt(scaleText.trim());
        return new int[]{precision, scale};
    }

    /**
     * To get the corresponding DataTypeInfo class through DataType.
     * @param dataType DataType object.
     * @param param the parameter string, such as "(p,s)" for decimal.
     * @return return DataTypeInfo object.
     */
    public static DataTypeInfo getDataTypeInfo(DataType dataType, String param) {
        if (DECIMAL.equals(dataType)) {
            if (param == null) {
                return new DecimalTypeInfo();
            }
            int[] params = getParams(param);
            // Precision 38 with scale 5 yields the same no-argument DecimalTypeInfo as a null
            // param.
            if (params[0] == DecimalTypeInfo.DEFAULT_PRECISION && params[1] == DecimalTypeInfo.DEFAULT_SCALE) {
                return new DecimalTypeInfo();
            }
            return new DecimalTypeInfo(params[0], params[1]);
        } else {
            // Every non-DECIMAL type, STRUCT, ARRAY and MAP included, maps to
            // SimplePrimitiveTypeInfo, and param is ignored.
            return new SimplePrimitiveTypeInfo(dataType);
        }
    }
}
