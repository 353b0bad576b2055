/*
 * Turns strings into java.sql Timestamp, Time and Date values, and formats Date values as text
 * with per-thread SimpleDateFormat instances. Each public get method first tries the matching JDBC
 * valueOf parser through a private helper that returns null on bad input, then tries a chain of
 * fallback parsers, and throws DLIException only when every one fails. A zone-less value is read
 * in the calendar's zone when a calendar is given, otherwise in localTimeZoneId, and in the JVM
 * default zone when that is null too. Time and Date fallbacks then shift the result into
 * localTimeZoneId.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.exception.DLIException;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtils {
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Not passed through strict, so it stays lenient. Like DATE_FORMAT, it formats in the JVM
     * default zone because no time zone is set on the instance.
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Not lenient, so a fraction of more than three digits, such as microseconds, is refused here
     * rather than read as milliseconds, and the java.time parsers below read it.
     */
    public static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT_ZONE =
            ThreadLocal.withInitial(() -> strict(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")));

    /**
     * ZZ reads an RFC 822 offset such as +0800, so "2021-01-01 15:17:30.123+0800" parses here,
     * while the XXX pattern above expects "+08:00" or "Z".
     */
    public static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT_ZONE_ZZ =
            ThreadLocal.withInitial(() -> strict(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZ")));

    /**
     * The time and zone sections are optional, and getDate queries only the local date, so any
     * time or zone in the input is accepted and then dropped. The six-digit fraction section comes
     * first so that a microsecond value is not cut at three digits.
     */
    private static final DateTimeFormatter SQL_DATE_PATTERN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd[ HH:mm:ss[.SSSSSS][.SSS][ VV][ zzzz]]");

    private static final DateTimeFormatter SQL_TIME_PATTERN =
            DateTimeFormatter.ofPattern("[yyyy-MM-dd ]HH:mm:ss[.SSSSSS][.SSS][ VV][ zzzz]");

    /**
     * Three alternatives: full date-time, date only, or time only.
     */
    private static final DateTimeFormatter SQL_TIMESTAMP_PATTERN =
            DateTimeFormatter.ofPattern("[yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSS][ VV][ zzzz]][yyyy-MM-dd][HH:mm:ss[.SSSSSS][.SSS][ VV][ zzzz]]");

    private DateFormatUtils() {
    }

    /**
     * Returns the same instance so the call can wrap the constructor inside withInitial.
     */
    private static SimpleDateFormat strict(SimpleDateFormat format) {
        format.setLenient(false);
        return format;
    }

    public static String getDateTimeString(Date date) {
        return DATE_TIME_FORMAT.get().format(date);
    }

    /**
     * The value is copied into a new java.sql.Date before formatting, so only its millis are used.
     * A null date throws NullPointerException from getTime.
     */
    public static String getDateString(java.sql.Date date) {
        return DATE_FORMAT.get().format(new java.sql.Date(date.getTime()));
    }

    /**
     * Timestamp.valueOf accepts only the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text
     * throws IllegalArgumentException, which is caught so getTimestamp can move on to its
     * fallbacks. Only milliseconds survive: "2021-01-01 15:17:30.123456" loses the trailing 456
     * microseconds.
     */
    private static Timestamp timestampOf(String data, Calendar calendar, ZoneId localTimeZoneId) {
        try {
            if (localTimeZoneId == null) {
                localTimeZoneId = ZoneId.systemDefault();
            }
            // The calendar's zone takes priority over localTimeZoneId whenever a calendar is
            // passed.
            ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();
            // Timestamp.valueOf reads wall-clock fields, which are then placed in targetZone. With
            // UTC, "2021-01-01 15:17:30" gives 1609514250000 ms.
            LocalDateTime localTime = Timestamp.valueOf(data).toLocalDateTime();
            ZonedDateTime zonedTimestamp = localTime.atZone(targetZone);
            return new Timestamp(zonedTimestamp.toInstant().toEpochMilli());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The first non-null result wins. Only the three parse exceptions move on to the next
     * candidate; other runtime exceptions propagate. Returns null if every candidate fails.
     */
    private static Timestamp getTimestampList(ToTimestamp... candidates) {
        for (ToTimestamp candidate : candidates) {
            try {
                Timestamp timestamp = candidate.get();
                if (timestamp == null) {
                    continue;
                }
                return timestamp;
            } catch (NumberFormatException | ParseException | DateTimeParseException ignore) {

            }
        }
        return null;
    }

    /**
     * A DateTimeParseException from the formatter is not caught here; getTimestampList catches it
     * and tries the next candidate.
     */
    private static Timestamp getTimestampFromDateTimeFormatter(String data, Calendar calendar, ZoneId localTimeZoneId, DateTimeFormatter dateTimeFormatter) {
        ZonedDateTime zonedTimestamp = getZonedTimestamp(data, calendar, localTimeZoneId, dateTimeFormatter);
        return new Timestamp(zonedTimestamp.toInstant().toEpochMilli());
    }

    /**
     * Returns the parsed value as a ZonedDateTime. Input without a zone is placed in targetZone,
     * the calendar's zone or else localTimeZoneId.
     */
    private static ZonedDateTime getZonedTimestamp(String data, Calendar calendar, ZoneId localTimeZoneId, DateTimeFormatter dateTimeFormatter) {
        if (localTimeZoneId == null) {
            localTimeZoneId = ZoneId.systemDefault();
        }
        ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();
        // parseBest tries ZonedDateTime first, so input that carries its own zone keeps it and
        // ignores targetZone.
        TemporalAccessor parsedTimestamp = dateTimeFormatter.parseBest(data, ZonedDateTime::from, LocalDateTime::from,
                LocalTime::from, LocalDate::from);

        ZonedDateTime zonedTimestamp;
        if (parsedTimestamp instanceof ZonedDateTime) {
            zonedTimestamp = (ZonedDateTime) parsedTimestamp;
        } else if (parsedTimestamp instanceof LocalDateTime) {
            zonedTimestamp = ((LocalDateTime) parsedTimestamp).atZone(targetZone);
        } else if (parsedTimestamp instanceof LocalTime) {
            // A time-only value is placed on 1970-01-01 in targetZone.
            zonedTimestamp = LocalDateTime.of(LocalDate.ofEpochDay(0), (LocalTime) parsedTimestamp).atZone(targetZone);
        } else {
            // parseBest returns one of the four listed types, so this branch is the LocalDate
            // case: a date alone becomes midnight in targetZone.
            zonedTimestamp = LocalDateTime.of((LocalDate) parsedTimestamp, LocalTime.of(0, 0)).atZone(targetZone);
        }
        return zonedTimestamp;
    }

    /**
     * The two SimpleDateFormat candidates ignore calendar and localTimeZoneId because their
     * patterns require an offset in the text. Negative numbers pass Long.parseLong and give
     * instants before 1970.
     */
    public static Timestamp getTimestamp(String data, Calendar calendar, ZoneId localTimeZoneId) throws DLIException {
        Timestamp timestamp = timestampOf(data, calendar, localTimeZoneId);
        if (timestamp != null) {
            return timestamp;
        }

        // Candidate order matters. A plain number such as "1609459200000" is read as epoch
        // milliseconds before any pattern is tried.
        timestamp = getTimestampList(
                () -> new Timestamp(Long.parseLong(data)),
                () -> new Timestamp(TIMESTAMP_FORMAT_ZONE.get().parse(data).getTime()),
                () -> new Timestamp(TIMESTAMP_FORMAT_ZONE_ZZ.get().parse(data).getTime()),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, SQL_TIMESTAMP_PATTERN),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.ISO_ZONED_DATE_TIME),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.ISO_DATE_TIME),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.ISO_INSTANT),
                () -> getTimestampFromDateTimeFormatter(data, calendar, localTimeZoneId, DateTimeFormatter.RFC_1123_DATE_TIME));

        if (timestamp != null) {
            return timestamp;
        } else {
            throw new DLIException("Failed to parse Timestamp data: " + data);
        }

    }

    /**
     * Returns the first formatter's result that parses, or null. Each formatter parses the text
     * twice, once for the time and once for a zone or offset, and a failure in either moves on to
     * the next formatter.
     */
    private static Time getTimeList(String data, Calendar calendar, ZoneId localTimeZoneId, DateTimeFormatter... dateTimeFormatters) {
        for (DateTimeFormatter dateTimeFormatter : dateTimeFormatters) {
            try {
                // Only the first pass changes the value, because later passes see the zone already
                // set.
                if (localTimeZoneId == null) {
                    localTimeZoneId = ZoneId.systemDefault();
                }

                ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();
                LocalTime time = dateTimeFormatter.parse(data, TemporalQueries.localTime());
                ZoneId zone = dateTimeFormatter.parse(data, TemporalQueries.zone());

                ZonedDateTime zonedTimestamp;
                if (zone != null) {
                    // Today's date is used so the zone's current rules apply, and only the
                    // wall-clock time is kept after the shift. "10:00:00 UTC" with local zone
                    // Asia/Shanghai gives 18:00:00.
                    zonedTimestamp = ZonedDateTime.of(LocalDate.now(zone), time, zone);
                } else {
                    zonedTimestamp = ZonedDateTime.of(LocalDate.now(targetZone), time, targetZone);
                }

                // The result is shifted into localTimeZoneId, not targetZone. Without a zone in
                // the text, calendar Asia/Shanghai and local UTC turn "10:00:00" into 02:00:00.
                zonedTimestamp = zonedTimestamp.withZoneSameInstant(localTimeZoneId);
                // Time.valueOf(LocalTime) puts the wall time on 1970-01-01 in the JVM default zone
                // and drops fractional seconds, so the millis can differ from the epoch-day millis
                // built in timeOf.
                return Time.valueOf(zonedTimestamp.toLocalTime());
            } catch (DateTimeParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Time.valueOf(String) needs exactly hh:mm:ss. Text in any other form throws
     * IllegalArgumentException and the method returns null, which makes getTime try its
     * formatters.
     */
    private static Time timeOf(String data, Calendar calendar, ZoneId localTimeZoneId) {
        try {
            if (localTimeZoneId == null) {
                localTimeZoneId = ZoneId.systemDefault();
            }
            ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();
            LocalTime localTime = Time.valueOf(data).toLocalTime();
            // Anchored at epoch day 0, so zones east of UTC can give negative millis: 00:30:00 at
            // UTC+8 gives -27000000.
            ZonedDateTime zonedTimestamp = LocalDateTime.of(LocalDate.ofEpochDay(0), localTime).atZone(targetZone);
            return new Time(zonedTimestamp.toInstant().toEpochMilli());
        } catch (IllegalArgumentException e) {
            // data: 15:17:30.1234567
            // expect: HH:mm:ss
            return null;
        }
    }

    /**
     * ISO_TIME comes after SQL_TIME_PATTERN, so it handles forms such as "15:17:30+08:00" or a
     * 'T'-free time with a nine-digit fraction that the SQL pattern rejects.
     */
    public static Time getTime(String data, Calendar calendar, ZoneId localTimeZoneId) throws DLIException {
        Time time = timeOf(data, calendar, localTimeZoneId);
        if (time != null) {
            return time;
        }
        time = getTimeList(data, calendar, localTimeZoneId, SQL_TIME_PATTERN, DateTimeFormatter.ISO_TIME);
        if (time != null) {
            return time;
        } else {
            throw new DLIException("Failed to parse Time data: " + data);
        }
    }

    /**
     * java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d. Unlike getDateList, no shift into
     * localTimeZoneId is done, so the millis mark midnight in targetZone.
     */
    private static java.sql.Date dateOf(String data, Calendar calendar, ZoneId localTimeZoneId) {
        try {
            if (localTimeZoneId == null) {
                localTimeZoneId = ZoneId.systemDefault();
            }
            ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();
            LocalDate localDate = java.sql.Date.valueOf(data).toLocalDate();
            // The result is the instant of midnight in targetZone, not in the JVM default zone.
            ZonedDateTime zonedTimestamp = LocalDateTime.of(localDate, LocalTime.of(0, 0)).atZone(targetZone);
            return new java.sql.Date(zonedTimestamp.toInstant().toEpochMilli());
        } catch (IllegalArgumentException e) {
            // data: 2021-01-01T15:17:30.1234567
            // expect: yyyy-MM-dd
            return null;
        }
    }

    /**
     * Returns the first formatter's result that parses, or null. The result is a calendar date in
     * localTimeZoneId, built with java.sql.Date.valueOf in the JVM default zone.
     */
    private static java.sql.Date getDateList(String data, Calendar calendar, ZoneId localTimeZoneId, DateTimeFormatter... dateTimeFormatters) {
        for (DateTimeFormatter dateTimeFormatter : dateTimeFormatters) {
            try {
                if (localTimeZoneId == null) {
                    localTimeZoneId = ZoneId.systemDefault();
                }
                ZoneId targetZone = calendar == null ? localTimeZoneId : calendar.getTimeZone().toZoneId();

                // The input is trimmed only here; dateOf sees it untrimmed.
                LocalDate date = dateTimeFormatter.parse(data.trim(), TemporalQueries.localDate());
                // Midnight is fixed in targetZone before the shift below, and that shift is what
                // can move the day backward.
                ZonedDateTime zonedTimestamp = ZonedDateTime.of(date, LocalTime.of(0, 0), targetZone);
                // The day can shift when the zones differ. With calendar Asia/Shanghai and local
                // UTC, "2021-01-01" becomes 2020-12-31. The reverse stays 2021-01-01.
                zonedTimestamp = zonedTimestamp.withZoneSameInstant(localTimeZoneId);
                return java.sql.Date.valueOf(zonedTimestamp.toLocalDate());
            } catch (DateTimeParseException ignore) {
            }
        }
        return null;
    }

    /**
     * A string such as " 2021-01-01" fails in dateOf because it has not been trimmed there, then
     * parses in getDateList through SQL_DATE_PATTERN.
     */
    public static java.sql.Date getDate(String data, Calendar calendar, ZoneId localTimeZoneId) throws DLIException {
        java.sql.Date date = dateOf(data, calendar, localTimeZoneId);
        if (date != null) {
            return date;
        }

        // Tried in order. BASIC_ISO_DATE accepts forms like "20210101".
        date = getDateList(data, calendar, localTimeZoneId,
                SQL_DATE_PATTERN,
                DateTimeFormatter.ISO_DATE,
                DateTimeFormatter.BASIC_ISO_DATE,
                DateTimeFormatter.ISO_ORDINAL_DATE,
                DateTimeFormatter.ISO_WEEK_DATE);

        if (date != null) {
            return date;
        } else {
            throw new DLIException("Failed to parse Date data: " + data);
        }
    }

    /**
     * Declares checked ParseException so SimpleDateFormat lambdas can be passed to
     * getTimestampList.
     */
    @FunctionalInterface
    private interface ToTimestamp {
        /**
         * Implementations may return null, which getTimestampList treats the same as a failed
         * parse.
         */
        Timestamp get() throws NumberFormatException, DateTimeParseException, ParseException;
    }
}
