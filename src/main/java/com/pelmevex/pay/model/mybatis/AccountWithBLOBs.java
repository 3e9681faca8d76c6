/*
 * Extends the account record with the three upstream key strings. Lombok adds getters and setters,
 * plus a builder that chains to Account's, and equality and toString also cover the inherited
 * Account fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 收款账号及其秘钥
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
public class AccountWithBLOBs extends Account implements Serializable {

    /**
     * 上游公钥(微信为商户key)
     */
    private String superPublicKey;

    /**
     * 上游商户公钥
     */
    private String superMerchantPublicKey;

    /**
     * 上游商户私钥
     */
    private String superMerchantPrivateKey;

    private static final long serialVersionUID = 1L;
}
