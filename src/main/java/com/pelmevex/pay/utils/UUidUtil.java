package com.pelmevex.pay.utils;

import java.util.UUID;

public class UUidUtil {

    /**
     * 32 lowercase hex characters, without hyphens.
     */
    public static String getUUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
