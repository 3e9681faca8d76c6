/*
 * Holds one row of the withdrawal-order view: the inherited WithdrawOrder columns, card details
 * included, plus the merchant's account, type, name, telephone and status, and the agent's id,
 * account, name, telephone and status. Through callSuper, equals, hashCode and toString also cover
 * the WithdrawOrder fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 提现订单视图: 订单、商户和代理商
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VWithdrawOrder extends WithdrawOrder implements Serializable {

    /**
     * 商户账号
     */
    private String merchantAccount;

    /**
     * 商户类型
     */
    private Integer merchantType;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商户电话
     */
    private String merchantTelephone;

    /**
     * 商户状态
     */
    private Integer merchantStatus;

    /**
     * 代理商id
     */
    private Integer agentId;

    /**
     * 代理商账号
     */
    private String agentAccount;

    /**
     * 代理商名称
     */
    private String agentName;

    /**
     * 代理商电话
     */
    private String agentTelephone;

    /**
     * 代理商状态
     */
    private Integer agentStatus;

    /**
     * Fixed serialization version, so adding a view column does not by itself change it.
     */
    private static final long serialVersionUID = 1L;
}
