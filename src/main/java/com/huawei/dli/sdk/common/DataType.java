/*
 * Enumerates the column data types with their lowercase names and integer codes, including UNKNOWN
 * for types this SDK cannot recognise. It also turns a type name into a DataType through
 * TypeInfoUtils. It builds a DataTypeInfo from a DataType plus an optional parameter text, where
 * only DECIMAL uses that text, to carry precision and scale.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.sdk.common.type.TypeInfoUtils;

/**
 * The data type representation
 */
public enum DataType {

    /** int 类型*/
    INT("int",0),
    /** smallint 类型*/
    SMALLINT("smallint",1),
    /** bigint 类型*/
    BIGINT("bigint",2),
    /** long 类型*/
    LONG("long",3),
    /** short 类型 */
    SHORT("short",4),
    /** float 类型 */
    FLOAT("float",5),
    /** double类型 */
    DOUBLE("double",6),
    /** decimal类型 */
    DECIMAL("decimal",7),
    /** boolean 类型 */
    BOOLEAN("boolean",8),
    /** string 类型 */
    STRING("string",9),
    /** date 类型  */
    DATE("date",10),
    /** timestamp类型 */
    TIMESTAMP("timestamp",11),
    /** tinyint类型 */
    TINYINT("tinyint",12),
    /** struct 类型*/
    STRUCT("struct",13),
    /** array 类型*/
    ARRAY("array",14),
    /** map 类型*/
    MAP("map",15),
    /**未知类型，当前sdk无法识别*/
    UNKNOWN("unknown",16);
    /**数据类型名称*/
    private final String name;
    /**数据类型值*/
    private final int value;

    DataType(String name,int value){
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
     * Relies on TypeInfoUtils.getDataTypeInfo returning a non-null info, since its DataType is
     * read directly.
     */
    public static DataType fromName(String name) {

        DataTypeInfo dataTypeInfo = TypeInfoUtils.getDataTypeInfo(name);
        return dataTypeInfo.getDataType();
    }


    // 解析 "(p, s)" 形式的两个整数参数
    private static int[] getParams(String param) {
        // The text must contain '(' before ',' before ')'; otherwise an index is -1 or out of
        // order and substring throws. For "(10, 2)" the slices are "10" and " 2", which trim and
        // parse to {10, 2}.
        int open = param.indexOf("(");
        int comma = param.indexOf(",");
        int close = param.indexOf(")");
        String precisionText = param.substring(open + 1, comma);
        String scaleText = param.substring(comma + 1, close);
        int precision = Integer.parseInt(precisionText.trim());
        int scale = Integer.parseInt(scaleText.trim());
        return new int[]{precision, scale};
    }

    public static DataTypeInfo getDataTypeInfo(DataType dataType, String param) {
        // A null param means no precision or scale was given, so the defaults 38 and 5 apply.
        if (DataType.DECIMAL.equals(dataType)) {
            if (param == null) {
                return new DecimalTypeInfo();
            } else {
                int[] params = getParams(param);
                // Text equal to the defaults, such as "(38,5)", goes through the no-argument
                // constructor. Any other pair, such as "(10,2)", is passed on and checked by
                // DecimalTypeInfo, which throws IllegalArgumentException when it is out of range.
                if (params[0] == DecimalTypeInfo.DEFAULT_PRECISION
                        && params[1] == DecimalTypeInfo.DEFAULT_SCALE) {
                    return new DecimalTypeInfo();
                } else {
                    return new DecimalTypeInfo(params[0], params[1]);
                }
            }
        }
        // Every other type ignores param and gets a plain descriptor holding only the DataType.
        return new SimplePrimitiveTypeInfo(dataType);
    }
}
