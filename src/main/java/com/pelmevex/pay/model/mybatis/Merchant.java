package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 商户、代理商和系统账号, type 0 系统 1 代理商 2 商户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Merchant implements Serializable {

    /**
     * 数据库主键
     */
    private Integer id;

    /**
     * 登录账号(邮箱)
     */
    private String account;

    /**
     * 登录密码
     */
    private String password;

    /**
     * 名称
     */
    private String name;

    /**
     * 电话
     */
    private String telephone;

    /**
     * 接口秘钥
     */
    private String key;

    /**
     * 类型 0-系统 1-代理商 2-商户
     */
    private Integer type;

    /**
     * 所属代理商
     */
    private Integer agentId;

    /**
     * 余额
     */
    private BigDecimal balance;

    /**
     * 状态 0-正常 1-冻结
     */
    private Integer status;

    /**
     * 最后登录IP
     */
    private String loginIp;

    /**
     * 最后登录时间
     */
    private Date loginTime;

    /**
     * 创建时间
     */
    private Date createTime;

    private static final long serialVersionUID = 1L;
}
