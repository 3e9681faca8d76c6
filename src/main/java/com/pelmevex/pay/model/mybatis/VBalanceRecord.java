/*
 * Balance record joined with its merchant's type, account and name and with its agent's id and
 * name. It declares no builder, and equals, hashCode and toString include the BalanceRecord
 * fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 余额变动视图: 记录及其商户、代理商
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VBalanceRecord extends BalanceRecord implements Serializable {

    /**
     * 商户类型
     */
    private Integer merchantType;

    /**
     * 商户账号
     */
    private String merchantAccount;

    /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 代理商id
     */
    private Integer agentId;

    /**
     * 代理商名称
     */
    private String agentName;

    private static final long serialVersionUID = 1L;
}
