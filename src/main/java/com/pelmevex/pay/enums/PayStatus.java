/*
 * Payment status codes: 0 for untreated, 1 for success and 2 for closed, as in TradeOrder's
 * payStatus field.
 */
package com.pelmevex.pay.enums;

/**
 * 交易支付状态
 */
public enum PayStatus {

    UNTREATED(0),
    SUCCESS(1),
    CLOSED(2);

    private final Integer value;

    PayStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
