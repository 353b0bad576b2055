/*
 * Formats and parses timestamps in the JVM's default time zone. Each call builds a new
 * SimpleDateFormat, so no formatter instance is ever shared between threads.
 */
package com.huawei.dli.migration.mc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats of the migration tools: "yyyy-MM-dd HH:mm:ss" for records, a compact stamp for
 * folder suffixes.
 */
public class DateUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Digits only with milliseconds, so stamps taken in the same second still differ, and they
     * sort in time order as text.
     */
    private static final String SERIAL_FORMAT = "yyyyMMddHHmmssSSS";

    public static String formatCurrDate() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        // Null in gives null out.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        if (date == null) {
            // Null is reported as a ParseException at offset 0, so callers handle one exception
            // type.
            throw new ParseException("date is null", 0);
        }
        // parse reads from the start of the text and ignores anything after a valid date.
        return new SimpleDateFormat(DATE_FORMAT).parse(date);
    }

    public static String formatCurrDate_Serial() {
        return new SimpleDateFormat(SERIAL_FORMAT).format(new Date());
    }

    private DateUtils() {
    }
}
