/*
 * Maps one WeChat micro-merchant onboarding application row: the submitted identity, bank account,
 * store and contact details, the applymentId and subMchId identifiers, and the application state
 * with its description. The rate is kept as a String. @SuperBuilder gives a builder that
 * WxMicroApplyWithBLOBs extends, and @Data supplies accessors, equals, hashCode and toString over
 * these fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 微信小微商户入驻申请
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class WxMicroApply implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 微信申请单号
     */
    private String applymentId;

    /**
     * 业务申请编号
     */
    private String businessCode;

    /**
     * 身份证姓名
     */
    private String idCardName;

    /**
     * 身份证号码
     */
    private String idCardNumber;

    /**
     * 开户银行
     */
    private String accountBank;

    /**
     * 开户银行省市编码
     */
    private String bankAddressCode;

    /**
     * 开户银行全称
     */
    private String bankName;

    /**
     * 银行账号
     */
    private String accountNumber;

    /**
     * 门店名称
     */
    private String storeName;

    /**
     * 门店省市编码
     */
    private String storeAddressCode;

    /**
     * 门店街道
     */
    private String storeStreet;

    /**
     * 商户简称
     */
    private String merchantShortname;

    /**
     * 客服电话
     */
    private String servicePhone;

    /**
     * 售卖商品描述
     */
    private String productDesc;

    /**
     * 费率
     */
    private String rate;

    /**
     * 联系人手机
     */
    private String contactPhone;

    /**
     * 子商户号
     */
    private String subMchId;

    /**
     * 申请状态
     */
    private String applymentState;

    /**
     * 申请状态描述
     */
    private String applymentStateDesc;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * Fixed serialization version, independent of the field list.
     */
    private static final long serialVersionUID = 1L;
}
