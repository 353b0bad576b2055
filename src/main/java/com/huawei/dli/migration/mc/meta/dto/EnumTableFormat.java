/*
 * Lists the storage formats a destination table may use, with flags for managed tables and Hive
 * external tables plus an optional Hive storage name. Lookups match the key ignoring case, and
 * isSupport picks which flag applies from the table kind and the datasource property. Parquet
 * alone overrides the compression hooks, which the other formats leave permissive.
 */
package com.huawei.dli.migration.mc.meta.dto;

import com.google.common.collect.Lists;
import com.huawei.dli.migration.mc.meta.utils.PropertyUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * CDM Hive外表识别的数据格式
 */
public enum EnumTableFormat {

    CARBON("carbon", true, true),
    CARBONDATA("carbondata", true, false),
    /**
     * Accepts only the four listed codecs, ignoring case, and rejects null; e.g. "snappy" passes
     * and "zstd" fails.
     */
    PARQUET("parquet", true, true){
        @Override
        public boolean checkCompressionStyle(String style){
            if(style == null)
                return false;
            return Lists.newArrayList("UNCOMPRESSED", "SNAPPY", "GZIP", "LZO")
                    .contains(style.toUpperCase());
        }

        // Uses the style as given, so "snappy" gives 'parquet.compression'='snappy'.
        @Override
        public String compCompressionStyle(String style){
            return String.format("'parquet.compression'='%s'", style);
        }
    },
    /**
     * ORC and AVRO use the one-argument constructor, so they are not managed-supported but keep
     * the Hive external default of true.
     */
    ORC("orc"),
    AVRO("avro"),
    JSON("json", false, false),
    CSV("csv", false, true, "textfile");

    private String key;
    private boolean managedSupported;

    public static EnumTableFormat of(String key){
        return Arrays.asList(values()).stream()
                .filter(p-> StringUtils.equalsAnyIgnoreCase(p.getKey(), key))
                .findFirst().orElse(null);
    }

    public static EnumTableFormat of(String key, EnumTableFormat defaultFormat){
        return Arrays.asList(values()).stream()
                .filter(p-> StringUtils.equalsAnyIgnoreCase(p.getKey(), key))
                .findFirst().orElse(defaultFormat);
    }

    /**
     * For a managed table only managedSupported formats count, and for an external table in
     * datasource mode any known format counts; otherwise the Hive external flag decides. E.g.
     * "orc" is false for a managed table but true as a Hive external table, while "json" is false
     * as a Hive external table.
     */
    public static boolean isSupport(String key, boolean isManagedTable) {
        if (isManagedTable || PropertyUtils.isOutTableDatasource()){
            return Arrays.asList(values()).stream()
                    .filter(p-> (isManagedTable && p.managedSupported) || !isManagedTable)
                    .filter(p->StringUtils.equalsAnyIgnoreCase(p.getKey(), key))
                    .findFirst().isPresent();
        }else {
            EnumTableFormat hiveFormat = EnumTableFormat.of(key);
            return hiveFormat != null && hiveFormat.isHiveExternalSupported();
        }
    }

    public boolean checkCompressionStyle(String style){
        return true;
    }

    public String compCompressionStyle(String style){
        return "";
    }

    /**
     * Defaults to true for constants built without the flag; hiveFormat stays null except for CSV.
     */
    private boolean hiveExternalSupported = true;
    private String hiveFormat;

    EnumTableFormat(String key){
        this.key = key;
    }

    EnumTableFormat(String key, boolean managedSupported){
        this.key = key;
        this.managedSupported = managedSupported;
    }

    EnumTableFormat(String key, boolean managedSupported, boolean hiveExternalSupported){
        this.key = key;
        this.managedSupported = managedSupported;
        this.hiveExternalSupported = hiveExternalSupported;
    }

    EnumTableFormat(String key, boolean managedSupported, boolean hiveExternalSupported, String hiveFormat) {
        this.key = key;
        this.managedSupported = managedSupported;
        this.hiveExternalSupported = hiveExternalSupported;
        this.hiveFormat = hiveFormat;
    }

    public String getKey() {
        return key;
    }

    public boolean isHiveExternalSupported() {
        return hiveExternalSupported;
    }

    public boolean isManagedSupported() {
        return managedSupported;
    }

    public String getHiveFormat() {
        return hiveFormat;
    }
}
