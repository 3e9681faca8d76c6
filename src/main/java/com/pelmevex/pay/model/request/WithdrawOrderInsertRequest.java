package com.pelmevex.pay.model.request;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 代发下单
 */
@Data
public class WithdrawOrderInsertRequest implements Serializable {

    /** 代付金额 */
    @DecimalMin(value = "0",message = "订单金额错误：amount")
    @NotNull(message = "订单金额不能为空")
    private BigDecimal amount;

    /** 持卡人 */
    @NotBlank(message = "持卡人不能为空")
    private String cardHolder;

    /** 银行卡号 */
    @NotBlank(message = "银行卡号不能为空")
    private String cardNumber;

    /** 银行名称 */
    @NotBlank(message = "银行名称不能为空")
    private String cardBankName;

    /** 开户支行 */
    private String cardBankBranch;

    /** 预留手机号 */
    @NotBlank(message = "预留手机号不能为空")
    @Pattern(regexp = "^[1][3,4,5,6,7,8,9][0-9]{9}$",
            message = "请输入正确的手机号")
    private String cardTelephone;
}
