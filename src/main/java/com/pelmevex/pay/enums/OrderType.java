/*
 * String keys for the two order kinds, trade and recharge, returned by getValue.
 */
package com.pelmevex.pay.enums;

/**
 * 订单类型, 收银台用它区分交易订单和充值订单
 */
public enum OrderType {

    TRADE("trade"),
    RECHARGE("recharge");

    private final String value;

    OrderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
