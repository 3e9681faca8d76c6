/*
 * A merchant's rate on one channel, keyed by the merchant and channel ids inherited from RateKey.
 * The rate is an integer scaled as its field comment gives, and status 1 means open.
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
 * 商户在一个通道上的费率
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
public class Rate extends RateKey implements Serializable {

    /**
     * 费率(%*10000)
     */
    private Integer rate;

    /**
     * 状态 1-开通 0-关闭
     */
    private Integer status;

    private static final long serialVersionUID = 1L;
}
