/*
 * Collects shared string literals: lowercase field keys and status words, uppercase trade and
 * result statuses, two signature type names, an other-bank label, and the IPv4-mapped IPv6 prefix.
 */
package com.pelmevex.pay.constant;

public class StringConstant {

    /** 字符串大小写 */
    public static final String SUCCESS_LOWERCASE = "success";
    public static final String ERROR_CODE_LOWERCASE = "error_code";
    public static final String UNKNOWN_LOWERCASE = "unknown";

    /**
     * These are uppercase status values compared against payment notifications, while the
     * lowercase keys above name the fields.
     */
    public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    public static final String TRADE_FINISHED = "TRADE_FINISHED";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    public static final String RETURN_CODE_LOWERCASE = "return_code";
    public static final String RESULT_CODE_LOWERCASE = "result_code";

    public static final String MD5 = "MD5";
    public static final String HMACSHA256 = "HMAC-SHA256";
    public static final String OTHERBANK = "其他银行";



    public static final String TO_BE_SIGNED = "TO_BE_SIGNED";
    public static final String FINISH = "FINISH";
    public static final String REJECTED = "REJECTED";

    /**
     * IPv6 sockets put this prefix before an IPv4 client address, so stripping it leaves the plain
     * dotted IPv4 form.
     */
    public static final String IP_START_WITH_FFFF = "::ffff:";

}
