/*
 * Account type codes: 0 for system, 1 for agent and 2 for merchant, matching Merchant's type
 * field.
 */
package com.pelmevex.pay.enums;

/**
 * 商户类型
 */
public enum MerchantType {

    SYSTEM(0),
    AGENT(1),
    MERCHANT(2);

    private final Integer type;

    MerchantType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
