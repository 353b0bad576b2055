package com.huawei.dli.kyuubi.jdbc.cache;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

/**
 * Equality and hash use the exact strings. Lookups go through cleanInvalidChar so that case and
 * spacing variants match.
 */
public class SqlCacheKey {

    private String sql;
    private String database;

    public SqlCacheKey(String database, String sql) {
        this.sql = sql;
        this.database = database ;
    }

    /**
     * Trims, lowercases with Locale.ROOT to avoid locale-specific case rules, then drops one
     * trailing ";". Example: "  SELECT 1; " becomes "select 1", but "select 1 ;" keeps its
     * trailing space. Both fields must be non-null.
     */
    public SqlCacheKey cleanInvalidChar(){
        return new SqlCacheKey(endChar(database.trim().toLowerCase(Locale.ROOT)),
                endChar(sql.trim().toLowerCase(Locale.ROOT)));
    }

    private String endChar(String sql) {
        String result = sql;
        List<String> chars = Lists.newArrayList(";");
        for (String item : chars) {
            if (result.endsWith(item)) {
                result = sql.substring(0, sql.length() - item.length());
            }
        }
        return result;
    }

    public String getSql() {
        return this.sql;
    }

    public String getDatabase() {
        return this.database;
    }

    /**
     * Must stay consistent with hashCode. Both fields are compared, and nulls are tolerated.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SqlCacheKey)) return false;
        final SqlCacheKey other = (SqlCacheKey) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$sql = this.getSql();
        final Object other$sql = other.getSql();
        if (this$sql == null ? other$sql != null : !this$sql.equals(other$sql)) return false;
        final Object this$database = this.getDatabase();
        final Object other$database = other.getDatabase();
        if (this$database == null ? other$database != null : !this$database.equals(other$database)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SqlCacheKey;
    }

    @Override
    public int hashCode() {
        // A null field contributes 43, so keys with null fields still hash consistently with
        // equals.
        final int PRIME = 59;
        int result = 1;
        final Object $sql = this.getSql();
        result = result * PRIME + ($sql == null ? 43 : $sql.hashCode());
        final Object $database = this.getDatabase();
        result = result * PRIME + ($database == null ? 43 : $database.hashCode());
        return result;
    }

}
