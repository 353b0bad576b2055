/*
 * Claims statements answered locally with no result, namely `set names ...` and `use null`, and
 * reports noResult as true; any other `use` or statement passes down the chain.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 针对无结果返回的sql，直接本地执行返回的中间拦截器
 */
public class NoResultSqlTransformer extends SqlTransformerBase {
    private final static Logger LOGGER = LoggerFactory.getLogger(NoResultSqlTransformer.class);

    /**
     * Case-insensitive; allows 1 to 100 characters of any kind after `names`.
     */
    private final static String SET_NAMES_SQL_REGEX = "(?i)^set\\s{1,10}names\\s{1,10}[\\s\\S]{1,100}$";

    public NoResultSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        if (Pattern.matches(SET_NAMES_SQL_REGEX, this.sql.trim())) {
            return this;
        }
        //忽略use null
        else if (this.sql.matches("(?i)^(USE)(\\s{1,32})(\\w*)$")) {
            LOGGER.info("use : " + this.sql);
            // Group 3 is the word after USE and may be empty; e.g. "use null" gives "null".
            String db = this.sql.replaceAll("(?i)^(USE)(\\s{1,32})(\\w*)$", "$3");
            if ("null".equalsIgnoreCase(db)) {
                return this;
            }
        }

        return super.transform();
    }

    @Override
    public boolean noResult() {
        return true;
    }
}
