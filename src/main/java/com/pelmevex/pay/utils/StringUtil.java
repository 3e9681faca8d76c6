package com.pelmevex.pay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class StringUtil {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Trims the value; null or a value that trims to nothing gives null.
     */
    public static String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Whether the whole of str matches regex; null never matches.
     */
    public static boolean isMatch(String str, String regex) {
        return str != null && Pattern.matches(regex, str);
    }

    /**
     * 生成订单号: milliseconds, merchant id and a rolling four-digit sequence, so two orders of one
     * merchant in the same millisecond still differ.
     */
    public static String getOrderId(Integer merchantId) {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + merchantId + String.format("%04d", Math.floorMod(SEQUENCE.getAndIncrement(), 10000));
    }
}
