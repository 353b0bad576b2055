/*
 * Turns a JSON schema description into a list of Column objects whose types are DataType
 * instances. getSchemaFromJson reads the "fields" array and hands each field's "type" value to
 * getDataType. getDataType parses plain type strings with DataTypeParser and recurses into
 * map-shaped array, map and struct types, so nested types of any depth resolve through these two
 * methods calling each other.
 */
package com.huawei.dli.sdk.meta.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.taldenex.sdk.core.utils.JsonUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class SchemaUtils {
    /**
     * Returns null, not an empty list, when the JSON has no "fields" entry, so callers must check
     * for null.
     */
    public static List<Column> getSchemaFromJson(String jsonStr) {
        ResultSchema resultSchema = JsonUtils.toObject(jsonStr, ResultSchema.class);
        if (resultSchema.getFields() == null) {
            return null;
        }
        return resultSchema.getFields().stream()
            .map((ResultSchema.ResultField resultField) -> new Column(resultField.getName(), getDataType(resultField.getType())))
            .collect(Collectors.toList());
    }

    /**
     * A type arrives as a String (a simple or textual type) or as a Map taken from a nested JSON
     * object. Anything else, or a map whose "type" is not array, map or struct, ends at the
     * exception below.
     */
    public static DataType getDataType(Object inType) {
        if (inType instanceof String) {
            DataTypeParser parser = new DataTypeParser();
            return parser.parseDataType((String) inType);
        } else if (inType instanceof Map) {
            Map<String, Object> ctMap = (Map<String, Object>) inType;
            // The name is lowercased with Locale.ROOT, so "ARRAY" and "Array" both match the
            // "array" branch whatever the default locale is.
            String ctName = ((String) ctMap.get("type")).toLowerCase(Locale.ROOT);
            if (ctName.equals("array")) {
                return new ArrayType(getDataType(ctMap.get("elementType")));
            } else if (ctName.equals("map")) {
                return new MapType(getDataType(ctMap.get("keyType")), getDataType(ctMap.get("valueType")));
            } else if (ctName.equals("struct")) {
                // A struct map carries its own "fields" list, so it is written back to JSON and
                // read again by getSchemaFromJson, which builds its columns recursively.
                return new StructType(getSchemaFromJson(JsonUtils.toJSON(inType)));
            }
        }
        throw new IllegalArgumentException("Unsupported data type");
    }

    /**
     * Unknown JSON properties are ignored, so extra keys beside "fields" do not fail the parse.
     */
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
            /**
             * Object rather than String, because a field's type may be either a type string or a
             * nested JSON object that Jackson reads as a Map.
             */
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
