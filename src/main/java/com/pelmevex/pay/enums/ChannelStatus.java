/*
 * Channel status codes: 0 for unusable and 1 for usable, as in Channel's status field.
 */
package com.pelmevex.pay.enums;

/**
 * 通道状态 1-可用 0-不可用
 */
public enum ChannelStatus {

    UNUSABLE(0),
    USABLE(1);

    private final Integer value;

    ChannelStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
