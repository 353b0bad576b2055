package com.huawei.dli.sdk.common.type;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Value of a struct column, field name to value; toString gives its JSON text.
 */
public class DliStruct {
    private final Map<String, Object> fields;

    public DliStruct(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return new Gson().toJson(fields);
    }
}
