/*
 * Maps one withdrawal-order row: the requesting merchant, the amount and its fee, the creation and
 * processing times, the status, and the bank card that receives the money. Lombok supplies the
 * accessors, equals and hashCode, a builder, and both an all-argument and a no-argument
 * constructor. Status codes are 0 awaiting review, 1 paid and 2 rejected.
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
 * 提现订单, status 0-待审核 1-已打款 2-已驳回
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WithdrawOrder implements Serializable {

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
     * 金额
     */
    private BigDecimal amount;

    /**
     * 手续费
     */
    private BigDecimal charge;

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
     * 持卡人
     */
    private String cardHolder;

    /**
     * 银行卡号
     */
    private String cardNumber;

    /**
     * 银行名称
     */
    private String cardBankName;

    /**
     * 开户支行
     */
    private String cardBankBranch;

    /**
     * 预留手机号
     */
    private String cardTelephone;

    /**
     * Fixed serialization version; VWithdrawOrder declares its own.
     */
    private static final long serialVersionUID = 1L;
}
