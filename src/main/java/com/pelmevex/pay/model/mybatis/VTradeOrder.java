/*
 * Holds one row of the trade-order view: the columns inherited from TradeOrder plus the merchant,
 * agent, receiving-account and channel columns joined to it. Lombok generates the accessors and
 * the no-argument constructor. Because of callSuper, equals, hashCode and toString also cover the
 * TradeOrder fields, so two rows with equal view columns but different order fields are not equal.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 交易订单视图: 订单、商户、代理商、收款账号和通道
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VTradeOrder extends TradeOrder implements Serializable {

    /**
     * 商户账号
     */
    private String merchantAccount;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商户电话
     */
    private String merchantTelephone;

    /**
     * 商户余额
     */
    private BigDecimal merchantBalance;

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
     * 收款账号名称
     */
    private String accountName;

    /**
     * 收款账号appId
     */
    private String accountSuperAppId;

    /**
     * 收款账号商户号
     */
    private String accountSuperMchId;

    /**
     * 收款账号二级商编
     */
    private String accountSuperSubAppid;

    /**
     * 通道id
     */
    private Integer channelId;

    /**
     * 通道关键字
     */
    private String channelKey;

    /**
     * 通道原始名称
     */
    private String channelOriName;

    /**
     * 通道展示名称
     */
    private String channelShowName;

    /**
     * 通道状态
     */
    private Integer channelStatus;

    /**
     * 通道类型
     */
    private Integer channelType;

    /**
     * The serialization version is fixed rather than computed from the class shape, so adding a
     * view column does not by itself make earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;
}
