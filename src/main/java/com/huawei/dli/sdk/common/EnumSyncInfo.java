/*
 * Maps the sync and async modes to lowercase keys; isSync matches "sync" ignoring case and returns
 * false for null.
 */
package com.huawei.dli.sdk.common;

import org.apache.commons.lang3.StringUtils;

public enum EnumSyncInfo {
    SYNC("sync"),
    ASYNC("async");

    private String key;

    EnumSyncInfo(String key) {
        this.key = key;
    }

    public static boolean isSync(String key) {
        return StringUtils.equalsAnyIgnoreCase(key, SYNC.key);
    }

    public String getKey() {
        return key;
    }
}
