/*
 * Lists the supported compression formats with names and integer codes, and parses a format name
 * case-insensitively into one of them.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

/**
 * 压缩格式
 */
public enum CompressType {
    NONE("NONE",0), GZIP("GZIP",1), BZIP2("BZIP2",2), DEFLATE("DEFLATE",3), UNKNOWN("UNKNOWN",4);
    /**
     * 压缩格式名称
     */
    private final String name ;

    /**
     * 值
     */
    private final int value;

    CompressType(String name,int value){
        this.name = name;
        this.value = value;
    }

    public String getName(){
        return name;
    }

    public int getValue(){
        return value;
    }

    /**
     * Upper-casing with Locale.ENGLISH keeps the match independent of the default locale, so
     * 'gzip' or 'Gzip' both give GZIP. Any unmatched name gives UNKNOWN, and a null name throws
     * NullPointerException.
     */
    public static CompressType fromName(String name) {
        name = name.toUpperCase(Locale.ENGLISH);
        if (name.equals(NONE.name)){
            return NONE;
        }else if (name.equals(GZIP.name)){
            return GZIP;
        }else if (name.equals(BZIP2.name)){
            return BZIP2;
        }else if (name.equals(DEFLATE.name)){
            return DEFLATE;
        }else {
            return UNKNOWN;
        }
    }
}
