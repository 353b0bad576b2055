/*
 * Converts between JSON text and Java objects using one shared Jackson mapper. Incoming text goes
 * through JsonSanitizer first, so JSON-like input becomes well-formed JSON before parsing.
 */
package com.huawei.dli.sdk.common.utils;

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
