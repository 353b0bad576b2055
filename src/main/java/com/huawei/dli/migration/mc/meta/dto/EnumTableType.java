/*
 * Maps a destination type string to EXTERNAL or MANAGED by a case-insensitive key match, so "OBS"
 * and "obs" both give EXTERNAL. The one-argument lookup returns null for a null or unknown key,
 * and the two-argument one returns the given default instead.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * CDM数据目的表的类型
 */
public enum EnumTableType {
    //obs 表，hive表，对标datasource外表
    EXTERNAL("obs"),
    //datasource内表、DI表
    MANAGED("dli");

    private String key;

    public static EnumTableType of(String key){
        return Arrays.asList(values()).stream()
                .filter(k-> StringUtils.equalsAnyIgnoreCase(k.getKey(), key))
                .findFirst().orElse(null);
    }

    public static EnumTableType of(String key, EnumTableType defaultType){
        return Arrays.asList(values()).stream()
                .filter(k-> StringUtils.equalsAnyIgnoreCase(k.getKey(), key))
                .findFirst().orElse(defaultType);
    }

    EnumTableType(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
