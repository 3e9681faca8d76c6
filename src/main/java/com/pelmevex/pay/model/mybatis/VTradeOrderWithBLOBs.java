/*
 * Adds the receiving account's upstream public key to the trade-order view row; that text column
 * lives only in this subclass. equals and toString also include every inherited field.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 交易订单视图及收款账号公钥
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VTradeOrderWithBLOBs extends VTradeOrder implements Serializable {

    /**
     * 收款账号上游公钥(微信为商户key)
     */
    private String accountSuperPublicKey;

    private static final long serialVersionUID = 1L;
}
