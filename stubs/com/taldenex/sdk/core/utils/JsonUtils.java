/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): JSON through Jackson (its annotations apply). */
package com.taldenex.sdk.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.sdk.core.exception.SdkException;

import java.io.IOException;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T toObject(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new SdkException("Failed to parse json: " + e.getMessage(), e);
        }
    }

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new SdkException("Failed to write json: " + e.getMessage(), e);
        }
    }
}
