/*
 * Carries a micro-merchant onboarding application: the call's version, nonce and sign type, the
 * applicant's ID card, the settlement bank account, the store, and the contact details. Bean
 * validation makes every field required except bankName. The contact phone must also match the
 * mobile pattern.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 小微商户申请入驻. The picture fields are media ids from the upload API.
 */
@Data
public class WxMicroApplyInsertRequest implements Serializable {

    @NotBlank(message = "接口版本号不能为空")
    private String version;

    @NotBlank(message = "随机字符串不能为空")
    private String nonceStr;

    @NotBlank(message = "签名类型不能为空")
    private String signType;

    @NotBlank(message = "业务申请编号不能为空")
    private String businessCode;

    @NotBlank(message = "身份证人像面照片不能为空")
    private String idCardCopy;

    @NotBlank(message = "身份证国徽面照片不能为空")
    private String idCardNational;

    @NotBlank(message = "身份证姓名不能为空")
    private String idCardName;

    @NotBlank(message = "身份证号码不能为空")
    private String idCardNumber;

    /**
     * Checked only for being non-blank; its format is not validated here.
     */
    @NotBlank(message = "身份证有效期限不能为空")
    private String idCardValidTime;

    @NotBlank(message = "开户银行不能为空")
    private String accountBank;

    /**
     * Like storeAddressCode, only required to be non-blank, with no format check.
     */
    @NotBlank(message = "开户银行省市编码不能为空")
    private String bankAddressCode;

    /** 开户银行为"其他银行"时必填 */
    private String bankName;

    @NotBlank(message = "银行账号不能为空")
    private String accountNumber;

    @NotBlank(message = "门店名称不能为空")
    private String storeName;

    @NotBlank(message = "门店省市编码不能为空")
    private String storeAddressCode;

    @NotBlank(message = "门店街道名称不能为空")
    private String storeStreet;

    @NotBlank(message = "门店门口照片不能为空")
    private String storeEntrancePic;

    @NotBlank(message = "店内环境照片不能为空")
    private String indoorPic;

    @NotBlank(message = "商户简称不能为空")
    private String merchantShortname;

    @NotBlank(message = "客服电话不能为空")
    private String servicePhone;

    @NotBlank(message = "售卖商品描述不能为空")
    private String productDesc;

    @NotBlank(message = "联系人手机不能为空")
    @Pattern(regexp = "^[1][3,4,5,6,7,8,9][0-9]{9}$", message = "请输入正确的手机号")
    private String contactPhone;
}
