/*
 * Holds the filter fields for looking up withdraw orders, with paging taken from PageParam. Lombok
 * generates the accessors, and its equals and hashCode also call PageParam's, so two requests
 * match only if their paging matches too.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询代发订单
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class WithdrawOrderQueryRequest extends PageParam implements Serializable {

    /**
     * Wrapper types rather than primitives let each filter stay null when the caller leaves it
     * unset.
     */
    private Integer id;

    private String orderId;

    private Integer merchantId;

    private BigDecimal amount;

    private BigDecimal charge;

    private Date createTime;

    private Date processTime;

    /** 代发订单状态 */
    private Integer status;

    private String cardHolder;

    /**
     * Kept as a String so leading zeros are preserved.
     */
    private String cardNumber;

    private String cardBankName;

    private String cardBankBranch;

    private String cardTelephone;

    /** 商户信息 */
    private String merchantAccount;

    private Integer merchantType;

    private String merchantName;

    private String merchantTelephone;

    private Integer merchantStatus;

    /** 代理信息 */
    private Integer agentId;

    private String agentAccount;

    private String agentName;

    private String agentTelephone;

    private Integer agentStatus;
}
