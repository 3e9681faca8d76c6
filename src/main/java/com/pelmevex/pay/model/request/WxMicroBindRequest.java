/*
 * Carries a change of a micro-merchant's settlement bank card: the call's version, nonce and sign
 * type, the application and sub-merchant ids, and the new account number, bank and bank region
 * code. Every field is required except bankName.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 小微商户修改结算银行卡
 */
@Data
public class WxMicroBindRequest implements Serializable {

    @NotBlank(message = "接口版本号不能为空")
    private String version;

    @NotBlank(message = "随机字符串不能为空")
    private String nonceStr;

    @NotBlank(message = "签名类型不能为空")
    private String signType;

    @NotBlank(message = "申请编号不能为空")
    private String applymentId;

    @NotBlank(message = "子商户号不能为空")
    private String subMchId;

    @NotBlank(message = "银行账号不能为空")
    private String accountNumber;

    private String bankName;

    @NotBlank(message = "开户银行不能为空")
    private String accountBank;

    @NotBlank(message = "开户银行省市编码不能为空")
    private String bankAddressCode;
}
