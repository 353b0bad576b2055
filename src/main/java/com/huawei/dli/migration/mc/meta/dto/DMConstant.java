/*
 * Shared string constants in a class that cannot be instantiated.
 */
package com.huawei.dli.migration.mc.meta.dto;

import java.io.File;

public class DMConstant {
    public static final String ALL_SYMBOL = "*";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String SQL_LINE_SEPARATOR = "," + LINE_SEPARATOR;
    /**
     * Five %s slots joined by the platform separator; on Unix, format("a","b","c","_","t") gives
     * a/b/c/dli_ddl/t.sql.
     */
    public static final String OUT_PATH_FORMAT = "%s" + File.separator + "%s" + File.separator + "%s" + File.separator + "dli%sddl" + File.separator + "%s.sql";
    public static final String YYYYMMDDHHMMSS = "yyyy-MM-dd-HH:mm:ss";
    /**
     * Hyphens instead of colons make the text usable in file names.
     */
    public static final String OUT_FILE_PATH_TIME = "yyyy-MM-dd-HH-mm-ss";


    private DMConstant() {
    }

}
