/*
 * Holds only the success code, 1, of the merchant callback status kept on trade orders.
 */
package com.pelmevex.pay.enums;

/**
 * 商户回调状态
 */
public enum NotifyStatus {

    SUCCESS(1);

    private final Integer value;

    NotifyStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
