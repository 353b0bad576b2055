package com.huawei.dli.sdk.common.type;

import com.huawei.dli.sdk.common.DataType;
import com.huawei.dli.sdk.common.DataTypeInfo;

import java.util.Locale;

/**
 * Turns type names such as "int", "decimal(10,2)" or "array<string>" into type infos.
 */
public class TypeInfoUtils {

    /**
     * The name before "(" or "<" picks the type; a name no type has gives UNKNOWN. Only decimal
     * reads its "(p,s)" parameters, and without them it gets the default precision and scale.
     */
    public static DataTypeInfo getDataTypeInfo(String typeName) {
        String name = typeName.trim().toLowerCase(Locale.ROOT);
        int paramStart = name.indexOf('(');
        int nestStart = name.indexOf('<');
        int end = paramStart < 0 ? nestStart : (nestStart < 0 ? paramStart : Math.min(paramStart, nestStart));
        String baseName = (end < 0 ? name : name.substring(0, end)).trim();
        DataType dataType = DataType.UNKNOWN;
        for (DataType type : DataType.values()) {
            if (type.getName().equals(baseName)) {
                dataType = type;
                break;
            }
        }
        String param = dataType == DataType.DECIMAL && paramStart > 0 && name.indexOf(',') > paramStart
                ? name.substring(paramStart) : null;
        return DataType.getDataTypeInfo(dataType, param);
    }

    public static DataTypeInfo getPrimitiveTypeInfo(DataType dataType) {
        return DataType.getDataTypeInfo(dataType, null);
    }
}
