/*
 * Joined account row. It holds the fields inherited from Account, plus the owning merchant's
 * account, type, name and status, its agent's id and name, and the channel's key, display name,
 * status and type. Lombok generates accessors, and equals, hashCode and toString also cover the
 * Account fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 收款账号视图: 账号、所属商户、代理商和通道
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VAccount extends Account implements Serializable {

    /**
     * 商户账号
     */
    private String merchantAccount;

    /**
     * 商户类型
     */
    private Integer merchantType;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商户状态
     */
    private Integer merchantStatus;

    /**
     * 代理商id
     */
    private Integer agentId;

    /**
     * 代理商名称
     */
    private String agentName;

    /**
     * 通道关键字
     */
    private String channelKey;

    /**
     * 通道展示名称
     */
    private String channelShowName;

    /**
     * 通道状态
     */
    private Integer channelStatus;

    /**
     * 通道类型
     */
    private Integer channelType;

    private static final long serialVersionUID = 1L;
}
