/*
 * Lists the ways an export treats an existing file, each with a name and integer code, and parses
 * a name into one of them, with UNKNOWN as the fallback.
 */
package com.huawei.dli.sdk.common;

import java.util.Locale;

/**
 * 数据导出方式
 */
public enum ExportMode {

    /** 当文件存在时，导出数据时会抛出错误 */
    ERRORIFEXISTS("ERRORIFEXISTS",0),
    /** 当文件存在时，导出的数据结果会被添加在文件尾*/
    APPEND("APPEND",1),
    /** 当文件存在时，导出的数据结果将覆盖已存在的文件 */
    OVERWRITE("OVERWRITE",2),
    /**
     * Returned by fromName for any unmatched name rather than naming a real export behaviour.
     */
    UNKNOWN("UNKNOWN",3);

    /**导出模式名称*/
    private final String name;
    /**导出模式值*/
    private final int value;

    ExportMode(String name,int value){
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
     * Upper-cases with Locale.ENGLISH so the match does not depend on the default locale; for
     * example, 'append' gives APPEND. Unmatched names give UNKNOWN, and a null name throws
     * NullPointerException.
     */
    public static ExportMode fromName(String name) {

        name = name.toUpperCase(Locale.ENGLISH);
        if (name.equals(ERRORIFEXISTS.name)){
            return ERRORIFEXISTS;
        }else if (name.equals(APPEND.name)){
            return APPEND;
        }else if (name.equals(OVERWRITE.name)){
            return OVERWRITE;
        }else {
            return UNKNOWN;
        }
    }
}
