/*
 * Carries the criteria for a paged trade-order query, adding paging state from PageParam to order,
 * merchant, agent, account and channel fields. Lombok writes the accessors, so the class has no
 * hand-written logic. Every field is a reference type (Integer, String, BigDecimal or Date) and so
 * can be left null.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Data generates getters, setters, toString, equals and hashCode. EqualsAndHashCode with callSuper
 * set to true makes equals and hashCode also use PageParam's own equals and hashCode. Two requests
 * with the same criteria can therefore compare unequal if their PageParam state differs.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TradeOrderQueryRequest extends PageParam implements Serializable {
    /**
     * Integer record key of the order, kept apart from the string order ids below; it is boxed and
     * has no default.
     */
    private Integer id;

    /**
     * 上层订单Id-冗余字段
     */
    private String superiorOrderId;

    /**
     * 平台订单Id
     */
    private String platformOrderId;

    /**
     * 商户订单Id
     */
    private String merchantOrderId;

    /**
     * 商户Id
     */
    private Integer merchantId;

    /**
     * 账户Id
     */
    private Integer accountId;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 交易时间
     */
    private Date createTime;

    /**
     * 上层回调时间-冗余字段
     */
    private Date superNotifyTime;

    /**
     * 平台回调时间
     */
    private Date platformNotifyTime;

    /**
     * 支付状态
     */
    private Integer payStatus;

    /**
     * 通知状态
     */
    private Integer notifyStatus;

    /**
     * 同步Url
     */
    private String returnUrl;

    /**
     * 异步地址
     */
    private String notifyUrl;

    /**
     * 描述
     */
    private String body;

    /**
     * 费率
     */
    private Integer rate;

    /**
     * 手续费
     */
    private BigDecimal charge;

    /**
     * 回调次数
     */
    private Integer notifyCount;

    /**
     * 智能入账
     */
    private Integer chargeStatus;

    /**
     * 用户登录名
     */
    private String buyerLogonId;

    /**
     * 商户登录名
     */
    private String merchantAccount;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商户手机号码
     */
    private String merchantTelephone;

    /**
     * 商户账户余额
     */
    private BigDecimal merchantBalance;

    /**
     * 商户账户状态
     */
    private Integer merchantStatus;

    /**
     * 代理Id
     */
    private Integer agentId;

    /**
     * 代理登录名
     */
    private String agentAccount;

    /**
     * 代理名称
     */
    private String agentName;

    /**
     * 代理手机号码
     */
    private String agentTelephone;

    /**
     * 代理账户状态
     */
    private Integer agentStatus;

    /**
     * 账户名称
     */
    private String accountName;

    /**
     * 通道Id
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
}
