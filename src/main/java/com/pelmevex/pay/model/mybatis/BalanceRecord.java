/*
 * One change to a merchant's balance: the amount of the change, the balances before and after it,
 * a reason text, the related order number and the creation time. All money fields are BigDecimal,
 * and Lombok generates accessors, equality, both constructors and a builder.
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
 * 余额变动记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BalanceRecord implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 商户id
     */
    private Integer merchantId;

    /**
     * 变动类型
     */
    private Integer type;

    /**
     * 变动金额
     */
    private BigDecimal difference;

    /**
     * 变动前余额
     */
    private BigDecimal before;

    /**
     * 变动后余额
     */
    private BigDecimal after;

    /**
     * 原因
     */
    private String reason;

    /**
     * 关联订单号
     */
    private String relevantOrderId;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * Serialization version id; changing it stops older serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;
}
