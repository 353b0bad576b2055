/*
 * Change categories for tables to migrate, each holding a short lowercase string key.
 */
package com.huawei.dli.migration.mc.meta.dto;

public enum EnumDMOperateType {

    ALL("all"),
    NEWTABLE("new"),
    MODIFYTABLE("changed"),
    INVALID("invalid");

    private String key;

    EnumDMOperateType(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
