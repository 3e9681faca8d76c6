/*
 * Carries a change to a micro-merchant's contact information: the call's version, nonce and sign
 * type, the application and sub-merchant ids, and the new name and mobile number.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 小微商户修改联系信息
 */
@Data
public class WxMicroAlterRequest implements Serializable {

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

    private String merchantName;

    @Pattern(regexp = "^[1][3,4,5,6,7,8,9][0-9]{9}$", message = "请输入正确的手机号")
    private String mobilePhone;
}
