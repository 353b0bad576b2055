/*
 * Identifies a cached result by its database name and SQL text, compared by value.
 * cleanInvalidChar gives the normalized form that CacheManager stores and looks up: both fields
 * trimmed, lowercased in the root locale, and with one trailing semicolon removed. equals and
 * hashCode compare both fields exactly as stored, so keys written differently match only after
 * normalization.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class SqlCacheKey {

    private String sql;
    private String database;

    public SqlCacheKey(String database, String sql) {
        this.sql = sql;
        this.database = database ;
    }

    /**
     * Trims before removing the semicolon, so (" Sales ", "SELECT 1; ") becomes ("sales", "select
     * 1"); both fields must be non-null, which CacheManager checks before calling this.
     */
    public SqlCacheKey cleanInvalidChar(){
        return new SqlCacheKey(endChar(database.trim().toLowerCase(Locale.ROOT)),
                endChar(sql.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Removes at most one occurrence of each listed suffix, so "select 1;;" becomes "select 1;".
     */
    private String endChar(String value) {
        String result = value;
        List<String> chars = Lists.newArrayList(";");
        for (String item : chars) {
            if (result.endsWith(item)) {
                result = value.substring(0, value.length() - item.length());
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

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SqlCacheKey)) return false;
        final SqlCacheKey other = (SqlCacheKey) o;
        // canEqual lets a subclass refuse equality with this class, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object thisSql = this.getSql();
        final Object otherSql = other.getSql();
        if (thisSql == null ? otherSql != null : !thisSql.equals(otherSql)) return false;
        final Object thisDatabase = this.getDatabase();
        final Object otherDatabase = other.getDatabase();
        if (thisDatabase == null ? otherDatabase != null : !thisDatabase.equals(otherDatabase)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SqlCacheKey;
    }

    @Override
    public int hashCode() {
        // Combines the SQL hash and then the database hash with prime 59, using 43 for a null
        // field, so keys that are equal always hash alike.
        final int PRIME = 59;
        int result = 1;
        final Object thisSql = this.getSql();
        result = result * PRIME + (thisSql == null ? 43 : thisSql.hashCode());
        final Object thisDatabase = this.getDatabase();
        result = result * PRIME + (thisDatabase == null ? 43 : thisDatabase.hashCode());
        return result;
    }

}
