/*
 * Maps account status to its stored integer; the only value defined is usable, 0.
 */
package com.pelmevex.pay.enums;

/**
 * 收款账号状态 0-可用 1-禁用
 */
public enum AccountStatus {

    USABLE(0);

    private final Integer value;

    AccountStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
