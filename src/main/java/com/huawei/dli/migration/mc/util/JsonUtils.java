/*
 * Converts between JSON text and Java objects with one shared Jackson ObjectMapper. Incoming text
 * is first passed through JsonSanitizer, which rewrites near-JSON input into well-formed JSON
 * before it is bound to the requested type.
 */
package com.huawei.dli.migration.mc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;

import java.io.IOException;

public class JsonUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static <T> T jsonToObject(String json, Class<T> valueType) throws IOException {
        return OBJECT_MAPPER.readValue(JsonSanitizer.sanitize(json), valueType);
    }

    public static String objToJson(Object object) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(object);
    }
}
