/*
 * Converts text to Date and computes midnight in the server's local time zone.
 */
package com.pelmevex.pay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * 时间戳转时间, the stamp being milliseconds written as text.
     */
    public static Date stampToDate(String stamp) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text.
        return new Date(Long.parseLong(stamp));
    }

    public static Date formatStrToDate(String str, String pattern) {
        try {
            // A new SimpleDateFormat is created on each call, so the non-thread-safe formatter is
            // never shared. A parse failure becomes an unchecked IllegalArgumentException that
            // keeps the cause.
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误：" + str, e);
        }
    }

    /**
     * 今日零点
     */
    public static Date getTodayStartTime() {
        return getDaysAgoStartTime(0);
    }

    /**
     * 若干天前的零点, in the server's time zone.
     */
    public static Date getDaysAgoStartTime(int days) {
        // days 0 gives today's midnight and 1 gives yesterday's; a negative value gives a future
        // midnight.
        return Date.from(LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
