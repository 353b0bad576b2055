/*
 * Checks one SQL script statement by statement and keeps the results in the instance. checkSql
 * strips "--" comments and splits the text into statements. check drops fragments that do not
 * start with a letter and counts the rest. Each counted statement gets one of three outcomes: a
 * leading SET or USE is recorded as failed without a server call, and any other statement is
 * scanned for unsupported function names and then sent to the DLI check API. Each outcome is
 * appended as a SqlStats. The totalSql and passSql counters feed getFileStats, so call
 * getFileStats only after checkSql.
 */
package com.huawei.dli.migration.mc.sql;

import com.huawei.dli.migration.mc.sql.model.FileStats;
import com.huawei.dli.migration.mc.sql.model.SqlStats;
import com.huawei.dli.migration.mc.util.ClientConfig;
import com.huawei.dli.restapi.model.ResponseJobInfo;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSql {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckSql.class);

    private static final String NO_NEED_SQL_COMMENT
            = "NOTE: No need to use this SQL in DLI service, this statement has been commented.";
    private static final String UNSUPPORTED_FUNCTION_COMMENT
            = "NOTE: This SQL contains functions are not supported by DLI service, "
            + "please modify this SQL according to DLI SQL syntax document.";

    private DLIClient dliClient = null;

    /**
     * One entry per counted statement, in script order; getSqlStats returns this same list object.
     */
    private List<SqlStats> sqlStats = null;
    private String path = null;
    /**
     * totalSql counts every statement that reaches the checks; passSql counts only those the
     * server accepted with no unsupported function found.
     */
    private int totalSql = 0;
    private int passSql = 0;
    /**
     * path is URL-decoded each time stats are built. The ClientConfig constructor leaves it null,
     * and so is the path of its stats.
     */
    public CheckSql(DLIClient client, String path) {
        this.dliClient = client;
        this.path = path;
        this.sqlStats = new ArrayList<>();
    }

    public CheckSql(ClientConfig conf) {
        DLIInfo dliInfo = new DLIInfo(conf.getValue("region"), conf.getValue("ak"), conf.getValue("sk"), conf.getValue("projectId"));
        this.dliClient = new DLIClient(AuthenticationMode.AKSK, dliInfo);
        this.sqlStats = new ArrayList<>();
    }

    /**
     * Calling this again on the same instance adds to the existing stats and counters instead of
     * resetting them.
     */
    public void checkSql(String sqlScript) {

        // Whole comment lines and empty lines are dropped, and trailing "--" comments are cut,
        // before the text is split into statements.
        List<String> lineList = Arrays.stream(sqlScript.split("[\\r\\n]"))
                .filter(line -> !line.isEmpty() && !line.trim().startsWith(CheckSqlUtil.SQL_COMMENT))
                .map(line -> {
                    int idx = line.indexOf(CheckSqlUtil.SQL_COMMENT);
                    if (idx != -1) {
                        return line.substring(0, idx);
                    }
                    return line;
                }).collect(Collectors.toList());

        // Lines are rejoined with the platform separator because the statement split below looks
        // for ";" followed by that separator, with only blanks between them (what is left of a
        // "; -- note" line). For example, "a;\nb;" on Linux yields "a" and "b;". Two statements on
        // one line stay together, and the last statement keeps its ";".
        String sqlFile = String.join(System.lineSeparator(), lineList).trim();

        Arrays.stream(sqlFile.split(";[ \\t]*" + System.lineSeparator())).forEach(this::check);
    }

    /**
     * Receives one statement fragment from checkSql, usually without its trailing ";".
     */
    private void check(String sql) {

        String sqlOneLine = CheckSqlUtil.makeSqlOneLine(sql);

        // A fragment made only of comments or blanks becomes empty once flattened, and it is not
        // counted.
        if (sql.isEmpty() || sqlOneLine.isEmpty()) {
            return;
        }

        // skip it is the line is notes
        if (!Character.isLetter(sqlOneLine.charAt(0))) {
            LOGGER.info("This is not sql:\n" + sql);
            return;
        }

        LOGGER.info("Start check sql:\n" + sql);
        // Counting happens before the SET/USE test, so a script holding "use db;" and "select 1;"
        // ends with totalSql 2 and passSql at most 1, and its file never passes.
        ++totalSql;
        // Check whether it contains invalid clause
        if (CheckSqlUtil.isUnSupportedClause(sqlOneLine)) {
            LOGGER.info("This SQL is unsupported");
            // Recorded as not passed with unsupported syntax, and the server is never asked about
            // it.
            this.saveSqlStats(sqlOneLine, false, true, "", "Should comment");
            return;
        }

        // Check whether it contains unsupported function
        String udfs = checkFunction(sql);
        // The flattened one-line form is what the server checks and what is stored in the stats.
        checkSqlOnServer(sqlOneLine, udfs);
    }


    /**
     * Returns the matched keywords joined by commas in keyword-table order, or "" when none match;
     * for "select unhex(a)" the result is "UNHEX,HEX".
     */
    private String checkFunction(String sql) {
        // Check whether it contains unsupported function
        List<String> udfs = CheckSqlUtil.checkUnsupportedFunction(sql);
        if (udfs.isEmpty()) {
            return "";
        } else {
            return StringUtils.join(udfs.toArray(), ",");
        }
    }

    private String processUnSupportedFunction(String sql) {
        // Check whether it contains unsupported function
        if (CheckSqlUtil.isContainUnsupportedFunction(sql)) {
            return CheckSqlUtil.addComment(sql, UNSUPPORTED_FUNCTION_COMMENT);
        } else {
            return CheckSqlUtil.checkAndConvertFunction(sql);
        }
    }

    private String processUnSupportedClause(String sql) {
        return CheckSqlUtil.commentSql(CheckSqlUtil.addComment(sql, NO_NEED_SQL_COMMENT));
    }

    /**
     * A statement passes only when the server accepts it and udfs is empty. If the server accepts
     * it but udfs lists names, it is stored as not passed with unsupportedSyntax false.
     */
    private void checkSqlOnServer(String sql, String udfs) {
        LOGGER.info("Check Sql on Server");

        try {
            // Every server call waits at least half a second, so a script with 20 statements takes
            // at least 10 seconds.
            Thread.sleep(500);
            ResponseJobInfo checkSqlResult = this.dliClient.checkSQL(sql);
            // On rejection the server message is stored together with any function names already
            // found.
            if (!checkSqlResult.getIsSuccess()) {
                saveSqlStats(sql, false, true, udfs, checkSqlResult.getMessage());
            } else {
                if (udfs.isEmpty()) {
                    ++passSql;
                    saveSqlStats(sql, true, false, "", "");
                } else {
                    saveSqlStats(sql, false, false, udfs, "");
                }
            }
        } catch (DLIException e) {
            // A failed API call is recorded the same way as a rejection, using the exception
            // message, and checking goes on with the next statement.
            LOGGER.error("Call Check SQL api fail", e);
            saveSqlStats(sql, false, true, udfs, e.getMessage());
        } catch (InterruptedException e) {
            LOGGER.error("system error", e);
            // An interrupt ends the whole process with status 1 and loses all stats collected so
            // far.
            System.exit(1);
        }

    }

    /**
     * Builds one SqlStats record and appends it to sqlStats. The path is decoded again for each
     * record.
     */
    private void saveSqlStats(String sql, boolean isPass, boolean unsupportedSyntax, String unsupportedUdf, String message) {
        String path = null;
        try {
            // If decoding fails, the record is stored with a null path. URLDecoder also turns "+"
            // into a space.
            path = this.path == null ? null : URLDecoder.decode(this.path, CheckSqlUtil.CODE_UTF8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Decoder path error.", e);
        }
        SqlStats stats = new SqlStats();
        stats.setPath(path);
        stats.setSql(sql);
        stats.setPass(isPass);
        stats.setUnsupportedSyntax(unsupportedSyntax);
        stats.setUnsupportedUdf(unsupportedUdf);
        stats.setMessage(message);
        sqlStats.add(stats);
    }

    public List<SqlStats> getSqlStats() {
        return sqlStats;
    }

    /**
     * The file stats are built fresh from the counters on each call and are not kept in the
     * instance.
     */
    public FileStats getFileStats() {

        String path = null;
        try {
            path = this.path == null ? null : URLDecoder.decode(this.path, CheckSqlUtil.CODE_UTF8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Decoder path error.", e);
        }
        FileStats fileStats = new FileStats();
        fileStats.setPath(path);
        fileStats.setSqlFile(true);
        fileStats.setTotalSql(totalSql);
        fileStats.setPassSql(passSql);
        // Passing needs every counted statement to pass, so a script with no counted statements
        // passes (0 == 0).
        fileStats.setPass(totalSql == passSql);
        return fileStats;
    }
}
