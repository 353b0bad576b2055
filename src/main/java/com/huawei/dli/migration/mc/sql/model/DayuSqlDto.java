package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One script of a DAYU script export (.script JSON). content holds the SQL text and type the
 * script type; every other field is kept as read so the file is written back whole.
 */
public class DayuSqlDto {
    private static final String DLI_SQL_TYPE = "DLISQL";

    private String type;

    private String content;

    private final Map<String, Object> others = new LinkedHashMap<>();

    public DayuSqlDto() {
    }

    public DayuSqlDto(String content) {
        this.content = content;
    }

    /**
     * Whether this is a DLI SQL script (type DLISQL), the only kind converted.
     */
    public boolean dliSql() {
        return DLI_SQL_TYPE.equalsIgnoreCase(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @JsonAnyGetter
    public Map<String, Object> getOthers() {
        return others;
    }

    @JsonAnySetter
    public void setOther(String key, Object value) {
        others.put(key, value);
    }
}
