/*
 * Defines four kinds of balance change, each with an integer code from 1 to 4 and a fixed Chinese
 * reason text, exposed by getType and getMsg.
 */
package com.pelmevex.pay.enums;

/**
 * 余额变动类型, msg 是写入余额记录的原因
 */
public enum BalanceRecordType {

    TRADE_CHARGE(1, "交易手续费"),
    RECHARGE(2, "余额充值"),
    WITHDRAW(3, "提现"),
    SYSTEM_CHANGE(4, "系统变更");

    private final Integer type;

    private final String msg;

    BalanceRecordType(Integer type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public Integer getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
