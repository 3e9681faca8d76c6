/*
 * Works out a client address for a servlet request from proxy headers or the connection.
 */
package com.pelmevex.pay.utils;

import com.pelmevex.pay.constant.StringConstant;

import javax.servlet.http.HttpServletRequest;

public class IpUtil {

    /**
     * 获取客户端IP: the first address a proxy forwarded, else the peer address, with the IPv4-mapped
     * IPv6 prefix removed.
     */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // Falls back to X-Real-IP when X-Forwarded-For is absent, empty, or the word unknown in
        // any letter case.
        if (StringUtil.isEmpty(ip) || StringConstant.UNKNOWN_LOWERCASE.equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (StringUtil.isEmpty(ip) || StringConstant.UNKNOWN_LOWERCASE.equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        if (ip != null && ip.contains(",")) {
            ip = ip.substring(0, ip.indexOf(',')).trim();
        }
        if (ip != null && ip.startsWith(StringConstant.IP_START_WITH_FFFF)) {
            ip = ip.substring(StringConstant.IP_START_WITH_FFFF.length());
        }
        return ip;
    }
}
