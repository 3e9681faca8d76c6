/*
 * Carries the input for creating an account, with Bean Validation annotations that reject missing
 * or malformed values when a validator runs; Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class AccountInsertRequest implements Serializable {


    @NotBlank(message = "收款账号名称不能为空")
    private String name;

    @NotBlank(message = "通道类型不能为空")
    private String channelKey;

    @NotNull(message = "商户号不能为空")
    private Integer merchantId;

    /**
     * The super-prefixed credential fields carry no constraints, so each may be null or blank.
     */
    private String superAppId;

    private String superMchId;

    private String superSubAppid;

    private String superSubMchId;

    private String superAppAuthToken;

    private String superStoreId;

    private String superPublicKey;

    private String superMerchantPublicKey;

    private String superMerchantPrivateKey;


    @NotNull(message = "账号状态不能为空")
    private Integer status;

    @NotNull(message = "日限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal dayLimit;

    @NotNull(message = "单笔最高限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal perMax;


    /**
     * The same rules apply as for the other limits; no constraint here requires a positive value,
     * so zero passes.
     */
    @NotNull(message = "单笔最低限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal perMin;

    /**
     * 签约费率
     */
    @NotNull(message = "签约费率不能为空")
    @DecimalMin(value = "0", message = "费率最低为0")
    @DecimalMax(value = "10000", message = "费率最高万分之10000")
    private Integer rate;


}
