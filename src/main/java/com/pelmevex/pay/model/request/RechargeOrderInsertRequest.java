/*
 * Places a recharge order against a receiving account. The yuan amount must be at least 0,
 * inclusive, and have at most 20 integer and 2 fraction digits, so 12.34 passes and 12.345 fails.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 充值下单
 */
@Data
public class RechargeOrderInsertRequest implements Serializable {

    @NotNull(message = "收款账户ID不能为空")
    private Integer accountId;

    /** 充值金额（元） */
    @NotNull(message = "充值金额不能为空")
    @DecimalMin(value = "0", message = "充值金额不得小于0")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal amount;
}
