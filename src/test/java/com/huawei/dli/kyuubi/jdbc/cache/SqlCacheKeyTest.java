/*
 * Checks that cleanInvalidChar trims and lowercases the database and SQL and drops the trailing
 * semicolon. Two spellings of one query then give equal keys with equal hash codes, while another
 * database gives a different key.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SqlCacheKeyTest {
    @Test
    void cleanedKeysOfTheSameQueryMatch() {
        SqlCacheKey a = new SqlCacheKey(" DB1 ", "  SELECT * FROM t; ").cleanInvalidChar();
        SqlCacheKey b = new SqlCacheKey("db1", "select * from t").cleanInvalidChar();
        assertEquals("select * from t", a.getSql());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new SqlCacheKey("db2", "select * from t").cleanInvalidChar());
    }
}
