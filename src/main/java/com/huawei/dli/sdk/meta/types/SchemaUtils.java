/*
 * Builds column lists from a JSON schema with a fields array of name/type entries. Each type is
 * either a SQL type string handed to DataTypeParser or a nested JSON object describing an array,
 * map or struct. getDataType and getSchemaFromJson recurse into each other for struct types.
 */
package com.huawei.dli.sdk.meta.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.taldenex.sdk.core.utils.JsonUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class SchemaUtils {
    public static List<Column> getSchemaFromJson(String jsonStr) {
        // The class annotations make the reader skip properties other than fields; a missing or
        // null fields list gives a null result, not an empty list.
        ResultSchema resultSchema = JsonUtils.toObject(jsonStr, ResultSchema.class);
        if (resultSchema.getFields() == null) {
            return null;
        }
        return resultSchema.getFields().stream()
                .map(
                        resultField -> {
                            return new Column(resultField.getName(), getDataType(resultField.getType()));
                        })
                .collect(Collectors.toList());
    }

    public static DataType getDataType(Object inType) {
        if (inType instanceof String) {
            DataTypeParser parser = new DataTypeParser();
            return parser.parseDataType((String) inType);
        }

        // A nested JSON object arrives as a Map because type is declared as Object. Its type key
        // selects the kind, and its elementType, keyType and valueType entries are resolved
        // recursively.
        if (inType instanceof Map) {
            Map<String, Object> ctMap = (Map<String, Object>) inType;
            String ctName = ((String) ctMap.get("type")).toLowerCase(Locale.ROOT);
            if (ctName.equals("array")) {
                return new ArrayType(getDataType(ctMap.get("elementType")));
            } else if (ctName.equals("map")) {
                return new MapType(getDataType(ctMap.get("keyType")), getDataType(ctMap.get("valueType")));
            } else if (ctName.equals("struct")) {
                // The struct map is serialized back to JSON and read as a schema, so its own
                // fields entry supplies the struct's columns.
                return new StructType(SchemaUtils.getSchemaFromJson(JsonUtils.toJSON(inType)));
            }
        }
        // Reached by any other object, including a map whose type is not array, map or struct.
        throw new IllegalArgumentException("Unsupported data type");
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ResultSchema {
        private List<ResultField> fields;

        public List<ResultField> getFields() {
            return fields;
        }

        public void setFields(List<ResultField> fields) {
            this.fields = fields;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        static class ResultField {
            private String name;
            private Object type;

            public String getName() {
                return name;
            }

            public Object getType() {
                return type;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setType(Object type) {
                this.type = type;
            }
        }
    }
}
