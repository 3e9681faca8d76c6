/*
 * Rate joined with its channel's key and display name, keeping the merchant id, channel id, rate
 * and status from Rate and RateKey. Equality and toString include the inherited fields.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 费率视图: 费率及其通道
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VRate extends Rate implements Serializable {

    /**
     * 通道关键字
     */
    private String channelKey;

    /**
     * 通道展示名称
     */
    private String channelShowName;

    private static final long serialVersionUID = 1L;
}
