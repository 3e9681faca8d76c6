/*
 * Channel type codes: 1 for Alipay and 2 for WeChat, as in Channel's type field.
 */
package com.pelmevex.pay.enums;

/**
 * 通道类型
 */
public enum ChannelType {

    ALIPAY(1),
    WEIXIN(2);

    private final Integer type;

    ChannelType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
