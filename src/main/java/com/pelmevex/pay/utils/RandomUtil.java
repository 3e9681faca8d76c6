package com.pelmevex.pay.utils;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    /**
     * A random index from 0 up to, but not including, bound.
     */
    public static int getPositiveInteger(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
