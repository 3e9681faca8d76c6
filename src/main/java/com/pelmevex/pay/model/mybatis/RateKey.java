/*
 * Composite key of a rate: a merchant id and a channel id. @SuperBuilder lets subclasses such as
 * Rate set these fields through their own builders.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 费率主键
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class RateKey implements Serializable {

    /**
     * 商户id
     */
    private Integer merchantId;

    /**
     * 通道id
     */
    private Integer channelId;

    private static final long serialVersionUID = 1L;
}
