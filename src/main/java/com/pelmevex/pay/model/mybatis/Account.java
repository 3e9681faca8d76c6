/*
 * A MyBatis row model for a merchant's channel sub-account, holding the upstream payment
 * identifiers, an open or frozen status, daily limit and turnover, single-payment bounds and a
 * rate. Lombok generates the accessors, the all-arguments and no-arguments constructors, and a
 * SuperBuilder. equals, hashCode and toString are written by hand over the same seventeen fields,
 * so two instances are equal only when every field matches, including nulls.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * SuperBuilder allows subclasses to extend the builder, but equals below compares exact classes,
 * so a subclass instance never equals a plain Account with the same data.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@SuperBuilder
public class Account implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 子账号名称
     */
    private String name;

    /**
     * 支持的渠道编号
     */
    private Integer channelId;

    /**
     * 所属商户
     */
    private Integer merchantId;

    /**
     * 微信/支付宝支付特约商户appId
     */
    private String superAppId;

    /**
     * 父账号mchId(支付宝为受理商户号)
     */
    private String superMchId;

    /**
     * 二级商编
     */
    private String superSubAppid;

    /**
     * 微信子商户号
     */
    private String superSubMchId;

    /**
     * 支付宝商户授权token
     */
    private String superAppAuthToken;

    /**
     * 支付宝门店号
     */
    private String superStoreId;

    /**
     * 渠道商户的状态 0-开启 1-禁用冻结
     */
    private Integer status;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 日限额
     */
    private BigDecimal dayLimit;

    /**
     * 日流水
     */
    private BigDecimal dayStatistic;

    /**
     * 单笔最大交易金额
     */
    private BigDecimal perMax;

    /**
     * 单笔最小交易金额
     */
    private BigDecimal perMin;

    /**
     * 费率(%*10000)
     */
    private Integer rate;

    /**
     * The serialization version is fixed at 1, so changing fields does not by itself change the
     * serialized form's identity check.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // The exact-class test keeps equals symmetric between Account and any subclass.
        if (getClass() != that.getClass()) {
            return false;
        }
        Account other = (Account) that;
        // Each field is compared null-safely, where two nulls count as equal. BigDecimal.equals
        // also compares scale, so a dayLimit of 100.0 does not equal 100.00, and Date fields must
        // match to the millisecond.
        return (getId() == null ? other.getId() == null : getId().equals(other.getId()))
            && (getName() == null ? other.getName() == null : getName().equals(other.getName()))
            && (getChannelId() == null ? other.getChannelId() == null : getChannelId().equals(other.getChannelId()))
            && (getMerchantId() == null ? other.getMerchantId() == null : getMerchantId().equals(other.getMerchantId()))
            && (getSuperAppId() == null ? other.getSuperAppId() == null : getSuperAppId().equals(other.getSuperAppId()))
            && (getSuperMchId() == null ? other.getSuperMchId() == null : getSuperMchId().equals(other.getSuperMchId()))
            && (getSuperSubAppid() == null ? other.getSuperSubAppid() == null : getSuperSubAppid().equals(other.getSuperSubAppid()))
            && (getSuperSubMchId() == null ? other.getSuperSubMchId() == null : getSuperSubMchId().equals(other.getSuperSubMchId()))
            && (getSuperAppAuthToken() == null ? other.getSuperAppAuthToken() == null : getSuperAppAuthToken().equals(other.getSuperAppAuthToken()))
            && (getSuperStoreId() == null ? other.getSuperStoreId() == null : getSuperStoreId().equals(other.getSuperStoreId()))
            && (getStatus() == null ? other.getStatus() == null : getStatus().equals(other.getStatus()))
            && (getCreateTime() == null ? other.getCreateTime() == null : getCreateTime().equals(other.getCreateTime()))
            && (getDayLimit() == null ? other.getDayLimit() == null : getDayLimit().equals(other.getDayLimit()))
            && (getDayStatistic() == null ? other.getDayStatistic() == null : getDayStatistic().equals(other.getDayStatistic()))
            && (getPerMax() == null ? other.getPerMax() == null : getPerMax().equals(other.getPerMax()))
            && (getPerMin() == null ? other.getPerMin() == null : getPerMin().equals(other.getPerMin()))
            && (getRate() == null ? other.getRate() == null : getRate().equals(other.getRate()));
    }

    /**
     * The hash combines the same fields as equals in the same order, so equal objects always hash
     * alike; changing a field changes the hash, which matters if an Account sits in a HashSet or
     * is used as a map key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, matching equals, which treats two nulls as equal.
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        result = prime * result + ((getChannelId() == null) ? 0 : getChannelId().hashCode());
        result = prime * result + ((getMerchantId() == null) ? 0 : getMerchantId().hashCode());
        result = prime * result + ((getSuperAppId() == null) ? 0 : getSuperAppId().hashCode());
        result = prime * result + ((getSuperMchId() == null) ? 0 : getSuperMchId().hashCode());
        result = prime * result + ((getSuperSubAppid() == null) ? 0 : getSuperSubAppid().hashCode());
        result = prime * result + ((getSuperSubMchId() == null) ? 0 : getSuperSubMchId().hashCode());
        result = prime * result + ((getSuperAppAuthToken() == null) ? 0 : getSuperAppAuthToken().hashCode());
        result = prime * result + ((getSuperStoreId() == null) ? 0 : getSuperStoreId().hashCode());
        result = prime * result + ((getStatus() == null) ? 0 : getStatus().hashCode());
        result = prime * result + ((getCreateTime() == null) ? 0 : getCreateTime().hashCode());
        result = prime * result + ((getDayLimit() == null) ? 0 : getDayLimit().hashCode());
        result = prime * result + ((getDayStatistic() == null) ? 0 : getDayStatistic().hashCode());
        result = prime * result + ((getPerMax() == null) ? 0 : getPerMax().hashCode());
        result = prime * result + ((getPerMin() == null) ? 0 : getPerMin().hashCode());
        result = prime * result + ((getRate() == null) ? 0 : getRate().hashCode());
        return result;
    }

    /**
     * Produces a bracketed dump with the simple class name, the current hash and every field, so
     * subclasses print under their own name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" [");
        // The printed hash is recomputed on each call, so it changes whenever a field changes.
        sb.append("Hash = ").append(hashCode());
        sb.append(", id=").append(id);
        sb.append(", name=").append(name);
        sb.append(", channelId=").append(channelId);
        sb.append(", merchantId=").append(merchantId);
        sb.append(", superAppId=").append(superAppId);
        sb.append(", superMchId=").append(superMchId);
        sb.append(", superSubAppid=").append(superSubAppid);
        sb.append(", superSubMchId=").append(superSubMchId);
        // The authorization token is printed in full with the other fields.
        sb.append(", superAppAuthToken=").append(superAppAuthToken);
        sb.append(", superStoreId=").append(superStoreId);
        sb.append(", status=").append(status);
        sb.append(", createTime=").append(createTime);
        sb.append(", dayLimit=").append(dayLimit);
        sb.append(", dayStatistic=").append(dayStatistic);
        sb.append(", perMax=").append(perMax);
        sb.append(", perMin=").append(perMin);
        sb.append(", rate=").append(rate);
        // The static serialVersionUID is appended after the instance fields, so every dump ends
        // with serialVersionUID=1.
        sb.append(", serialVersionUID=").append(serialVersionUID);
        sb.append("]");
        return sb.toString();
    }
}
