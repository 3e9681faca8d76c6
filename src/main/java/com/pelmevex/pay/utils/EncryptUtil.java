/*
 * Computes the lowercase 32-character hex MD5 digest of a string's UTF-8 bytes using Spring's
 * DigestUtils.
 */
package com.pelmevex.pay.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class EncryptUtil {

    /***
     * MD5加码 生成32位md5码
     */
    public static String encodeMD5(String inStr) {
        return DigestUtils.md5DigestAsHex(inStr.getBytes(StandardCharsets.UTF_8));
    }

}
