package com.huawei.dli.sdk.common.type;

import com.google.gson.Gson;

import java.util.List;

/**
 * Value of an array column; toString gives its JSON text, for example [1,2].
 */
public class DliArray {
    private final List<Object> values;

    public DliArray(List<Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return new Gson().toJson(values);
    }
}
