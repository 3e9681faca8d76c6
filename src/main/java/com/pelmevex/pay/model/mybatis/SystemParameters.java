/*
 * One system setting as a key and a value, both held as strings whatever the value means.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统参数
 */
@Data
@NoArgsConstructor
public class SystemParameters implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 参数名
     */
    private String key;

    /**
     * 参数值
     */
    private String value;

    private static final long serialVersionUID = 1L;
}
