package com.huawei.dli.sdk.common.utils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {
    private static final long MICROS_PER_MILLIS = 1000L;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MICROS_PER_SECOND = MICROS_PER_MILLIS * MILLIS_PER_SECOND;
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;
    private static final long MILLIS_PER_DAY = SECONDS_PER_DAY * MILLIS_PER_SECOND;

    public static TimeZone defaultTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * Returns the number of days since epoch from java.util.Date.
     */
    public static int fromJavaDate(Date date) {
        return millisToDays(date.getTime());
    }

    /**
     * Returns the number of days for (date - 1970-1-1).
     */
    public static int millisToDays(long millisUtc) {
        return millisToDays(millisUtc, defaultTimeZone());
    }

    public static int millisToDays(long millisUtc, TimeZone timeZone) {
        // Shifting to local wall-clock time first makes day boundaries fall at local midnight.
        // Floor keeps instants before 1970 on the earlier day: -1 ms in UTC gives day -1, not 0.
        long millisLocal = millisUtc + timeZone.getOffset(millisUtc);
        return (int) Math.floor((double) millisLocal / MILLIS_PER_DAY);
    }

    /**
     * Returns a java.util.Date from number of days since epoch.
     */
    public static Date toJavaDate(int daysSinceEpoch) {
        return new Date(daysToMills(daysSinceEpoch));
    }

    /**
     * Returns the number of millis since epoch from number of days since epoch.
     */
    public static long daysToMills(int days) {
        return daysToMills(days, defaultTimeZone());
    }

    /**
     * This is the inverse of millisToDays. For example, day 1 in UTC+8 gives 86,400,000 -
     * 28,800,000 = 57,600,000 ms.
     */
    public static long daysToMills(int days, TimeZone timeZone) {
        // local midnight of the day, shifted back to UTC by the zone offset at that time
        long millisLocal = days * MILLIS_PER_DAY;
        return millisLocal - getOffsetFromLocalMills(millisLocal, timeZone);
    }


    /**
     * Finds the offset in effect at a local wall-clock time. It first tries the raw offset, then
     * the offset that try yields. A zone without DST settles at once: UTC+8 returns 28,800,000.
     */
    private static long getOffsetFromLocalMills(long millisLocal, TimeZone tz) {
        int guess = tz.getRawOffset();
        // the actual offset should be calculated based on milliseconds in UTC
        int offset = tz.getOffset(millisLocal - guess);
        if (offset != guess) {
            guess = tz.getOffset(millisLocal - offset);
            if (guess != offset) {
                // fallback to do the reverse lookup using java.time
                // this should only happen near the start or end of DST
                LocalDate localDate = LocalDate.ofEpochDay(TimeUnit.MILLISECONDS.toDays(millisLocal));
                LocalTime localTime = LocalTime.ofNanoOfDay(
                        TimeUnit.MILLISECONDS.toNanos(Math.floorMod(millisLocal, MILLIS_PER_DAY)));
                LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
                long millisEpoch = localDateTime.atZone(tz.toZoneId()).toInstant().toEpochMilli();

                // The offset is local millis minus the resolved UTC instant. atZone moves a time
                // inside a gap forward and picks the earlier offset in an overlap.
                guess = (int) (millisLocal - millisEpoch);
            }
        }
        return guess;
    }

    /**
     * Returns the number of micros since epoch from java.sql.Timestamp.
     */
    public static long fromJavaTimestamp(Timestamp ts) {
        if (ts != null) {
            // getTime already holds the whole milliseconds of the nanos, so only the leftover
            // micros are added. For example, 1500 ms with 500,123,000 nanos gives 1,500,123. Null
            // maps to 0, the same as the epoch.
            return ts.getTime() * MICROS_PER_MILLIS + (ts.getNanos() / 1000) % 1000;
        } else {
            return 0L;
        }
    }

    /**
     * Returns a java.sql.Timestamp from number of micros since epoch.
     */
    public static Timestamp toJavaTimestamp(long us) {
        long seconds = us / MICROS_PER_SECOND;
        long micros = us % MICROS_PER_SECOND;

        // setNanos() will overwrite the millisecond part, so the milliseconds should be
        // cut off at seconds
        long nanos = micros * 1000L;
        // Java's % keeps the dividend's sign, so negative input leaves negative micros. Borrowing
        // a second keeps nanos in [0, 1e9). For example, -1 us gives seconds -1 and nanos
        // 999,999,000.
        if (nanos < 0) {
            nanos += 1000 * 1000 * 1000;
            seconds -= 1;
        }
        Timestamp t = new Timestamp(seconds * MILLIS_PER_SECOND);
        t.setNanos((int) nanos);
        return t;

    }

}
