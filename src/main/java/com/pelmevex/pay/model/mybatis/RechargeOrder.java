/*
 * A merchant's balance recharge order, paid to one receiving account. It carries the order number,
 * the amount, creation and processing times, a status and the upstream order number. The status
 * uses the same codes as PayStatus: 0 pending, 1 paid and 2 closed.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 充值订单, status 0-待支付 1-已支付 2-已关闭
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RechargeOrder implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 订单号
     */
    private String orderId;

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
     * 创建时间
     */
    private Date createTime;

    /**
     * 处理时间
     */
    private Date processTime;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 上游订单号
     */
    private String superOrderId;

    /**
     * Serialization version id for instances written with Java serialization.
     */
    private static final long serialVersionUID = 1L;
}
