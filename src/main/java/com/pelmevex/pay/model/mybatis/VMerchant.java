/*
 * Merchant row joined with its agent's account and name. No builder is declared here, and equals,
 * hashCode and toString include the Merchant fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 商户视图: 商户及其代理商
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VMerchant extends Merchant implements Serializable {

    /**
     * 代理商账号
     */
    private String agentAccount;

    /**
     * 代理商名称
     */
    private String agentName;

    private static final long serialVersionUID = 1L;
}
