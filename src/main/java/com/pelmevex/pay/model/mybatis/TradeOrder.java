package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交易订单, amount 单位为元
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TradeOrder implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 上游订单号
     */
    private String superiorOrderId;

    /**
     * 平台订单号
     */
    private String platformOrderId;

    /**
     * 商户订单号
     */
    private String merchantOrderId;

    /**
     * 商户id
     */
    private Integer merchantId;

    /**
     * 收款账号id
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
     * 上游回调时间
     */
    private Date superNotifyTime;

    /**
     * 平台回调时间
     */
    private Date platformNotifyTime;

    /**
     * 支付状态 0-未支付 1-已支付 2-已关闭
     */
    private Integer payStatus;

    /**
     * 通知状态 0-未通知 1-已通知 2-通知失败
     */
    private Integer notifyStatus;

    /**
     * 回调次数
     */
    private Integer notifyCount;

    /**
     * 手续费入账状态 0-未入账 1-已入账
     */
    private Integer chargeStatus;

    /**
     * 同步地址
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
     * 商户手续费
     */
    private BigDecimal charge;

    /**
     * 代理商收益
     */
    private BigDecimal agentCharge;

    /**
     * 通道成本
     */
    private BigDecimal costCharge;

    /**
     * 平台收益
     */
    private BigDecimal platformCharge;

    /**
     * 买家账号
     */
    private String buyerLogonId;

    /**
     * 下单IP
     */
    private String ip;

    private static final long serialVersionUID = 1L;
}
