package com.pelmevex.pay.model.request;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 修改账号对象
 */
@Data
public class AccountUpdateRequest implements Serializable {
    /**
     * 账号id
     */
    @NotNull(message = "ID不能为空")
    private Integer id;

    /**
     * 通道类型
     */
    @NotBlank(message = "通道类型不能为空")
    private String channelKey;

    /**
     * 收款账号名称
     */
    @NotBlank(message = "收款账号名称不能为空")
    private String name;

    /**
     * 商户id
     */
    @NotNull(message = "商户号不能为空")
    private Integer merchantId;

    /**
     * 超级支付APPID
     */
    private String superAppId;

    /**
     * 超级支付商户号
     */
    private String superMchId;

    /**
     * 超级支付子商户APPID
     */
    private String superSubAppid;

    /**
     * 超级支付子商户号
     */
    private String superSubMchId;

    /**
     * 超级支付AppAuthToken
     */
    private String superAppAuthToken;

    /**
     * 超级支付门店号
     */
    private String superStoreId;

    /**
     * 超级支付公钥
     */
    private String superPublicKey;
    /**
     * 超级支付商户公钥
     */
    private String superMerchantPublicKey;
    /**
     * 超级支付商户私钥
     */
    private String superMerchantPrivateKey;

    /**
     * 状态
     */
    @NotNull(message = "账号状态不能为空")
    private Integer status;

    /**
     * 日限额
     */
    @NotNull(message = "日限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal dayLimit;

    /**
     * 单笔最高限额
     */
    @NotNull(message = "单笔最高限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal perMax;

    /**
     * 单笔最低限额
     */
    @NotNull(message = "单笔最低限额不能为空")
    @Digits(integer = 20, fraction = 2, message = "金额超出范围")
    private BigDecimal perMin;

    /**
     * 签约费率（万分位）
     */
    @NotNull(message = "签约费率不能为空")
    @DecimalMin(value = "0", message = "费率最低为0")
    @DecimalMax(value = "10000", message = "费率最高万分之10000")
    private Integer rate;
}
