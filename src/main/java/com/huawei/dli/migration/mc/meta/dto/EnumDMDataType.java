/*
 * Resolves the migration source from the numeric data type in the parsed command-line options.
 * Each constant builds its own executor from the same arguments, and MC, key 0, is the only
 * source, yielding an MCDataMigrate.
 */
package com.huawei.dli.migration.mc.meta.dto;

import com.huawei.dli.migration.mc.meta.executor.AbstractDataMigrate;
import com.huawei.dli.migration.mc.meta.executor.MCDataMigrate;
import com.huawei.dli.migration.mc.meta.utils.Checks;
import com.huawei.dli.migration.mc.meta.utils.JsonUtils;

import java.util.Arrays;

/**
 * CDM支持的数据源枚举
 */
public enum EnumDMDataType {


    MC(0){
        @Override
        public AbstractDataMigrate<DMParamDto> getExecutor(String[] args){
            return MCDataMigrate.of(args);
        }
    };

    public static EnumDMDataType of(String[] args) throws Exception{
        DMParamDto paramDto = JsonUtils.parseByOptions(args, DMParamDto.class);
        Checks.check(paramDto, "json parseByOptions error");

        // Returns null when no constant's key equals the parsed data type, so callers must handle
        // an unknown source.
        return Arrays.stream(values()).filter(p->p.getKey() == paramDto.getDataType())
                .findFirst().orElse(null);
    }

    public abstract AbstractDataMigrate<? extends DMParamDto> getExecutor(String[] args);

    private int key;

    EnumDMDataType(int key){
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
