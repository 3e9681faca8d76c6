/*
 * Payment channel row with a key, original and display names, a type code as in ChannelType and a
 * status code as in ChannelStatus. Lombok generates accessors, equals, hashCode and toString.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 支付通道
 */
@Data
@NoArgsConstructor
public class Channel implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 通道关键字
     */
    private String key;

    /**
     * 原始名称
     */
    private String oriName;

    /**
     * 展示名称
     */
    private String showName;

    /**
     * 类型 1-支付宝 2-微信
     */
    private Integer type;

    /**
     * 状态 1-可用 0-不可用
     */
    private Integer status;

    private static final long serialVersionUID = 1L;
}
