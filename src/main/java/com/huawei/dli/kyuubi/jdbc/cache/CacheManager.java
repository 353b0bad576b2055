/*
 * Keeps one process-wide Guava cache that maps normalized (database, SQL) keys to cached result
 * rows and their schema. initCache must run before any put or get, because both use the static
 * cache without a null check; later calls to initCache leave the existing cache as it is. Keys
 * pass through cleanInvalidChar on both write and read, so lookups ignore case, surrounding
 * whitespace and one trailing semicolon. Reads return a new SqlCacheInfo with a copied row deque,
 * so a caller that drains it leaves the cached entry intact.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class CacheManager {
    /**
     * Volatile so that the unlocked null check in initCache sees a fully built cache published by
     * another thread; the check is repeated inside the lock so that only the first caller builds
     * it.
     */
    private static volatile Cache<SqlCacheKey, SqlCacheInfo> cache ;

    private static final int CACHE_CONCURRENCY_LEVEL = 16;

    private static final int DEFAULT_CACHE_TIME = 1800;

    public static void initCache(long expireTimeSec) {
        if  (cache != null) {
            return;
        }
        synchronized (CacheManager.class) {
            if (cache != null) {
                return;
            }
            // A non-positive expireTimeSec falls back to 1800 s, so initCache(0) makes entries
            // expire 1800 s after they are written; soft values let the garbage collector drop
            // entries under memory pressure.
            cache =  CacheBuilder.newBuilder()
                    .expireAfterWrite(expireTimeSec <= 0 ? DEFAULT_CACHE_TIME : expireTimeSec, TimeUnit.SECONDS)
                    .concurrencyLevel(CACHE_CONCURRENCY_LEVEL)
                    .softValues()
                    .build();
        }

    }

    public static boolean put(String database, String sql, SqlCacheInfo cacheInfo) {
        if (database == null || database.isEmpty() || sql == null || sql.isEmpty()) {
            return false;
        }
        SqlCacheKey cacheKey = new SqlCacheKey(database, sql);
        return put(cacheKey, cacheInfo);
    }

    public static boolean put(SqlCacheKey cacheKey, SqlCacheInfo cacheInfo) {
        if (cacheKey.getDatabase() == null || cacheKey.getDatabase().isEmpty() ||
                cacheKey.getSql() == null || cacheKey.getSql().isEmpty()) {
            return false;
        }
        // Stored under the normalized key, so ("DB", "SELECT 1;") and ("db", "select 1") share one
        // entry.
        cache.put(cacheKey.cleanInvalidChar(), cacheInfo);
        return true;
    }

    public static SqlCacheInfo get(String database, String sql) {
        if (database == null || database.isEmpty() || sql == null || sql.isEmpty()) {
            return null;
        }
        SqlCacheKey cacheKey = new SqlCacheKey(database, sql);
        return get(cacheKey);
    }

    public static SqlCacheInfo get(SqlCacheKey cacheKey) {
        if (cacheKey.getDatabase() == null || cacheKey.getDatabase().isEmpty() ||
                cacheKey.getSql() == null || cacheKey.getSql().isEmpty()) {
            return null;
        }
        SqlCacheInfo result = cache.getIfPresent(cacheKey.cleanInvalidChar());
        // Copies the cached rows into a fresh deque before returning, so polling the returned rows
        // never shrinks the entry held in the cache.
        return result == null ? null : new SqlCacheInfo(new LinkedBlockingDeque<Object[]>(result.getRows()),
                result.getSchema(), result.getIsPartial());
    }


}
