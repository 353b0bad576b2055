package com.huawei.dli.sdk.common.type;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Value of a map column; toString gives its JSON text, for example {"k":1}.
 */
public class DliMap {
    private final Map<Object, Object> values;

    public DliMap(Map<Object, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return new Gson().toJson(values);
    }
}
