/*
 * Holds the filters for a paged recharge-order query, with paging fields inherited from PageParam.
 * Lombok generates the accessors, so no method bodies appear here. The fields fall into order,
 * merchant, agent, account and channel groups.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * With callSuper set, equals and hashCode also compare the inherited paging state, so two requests
 * with identical filters but different pages are unequal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RechargeOrderQueryRequest extends PageParam implements Serializable {

    private Integer id;
    private String orderId;
    private Integer merchantId;
    private BigDecimal amount;
    private Date createTime;
    private Date processTime;
    private Integer status;
    private String superOrderId;

    private Integer accountId;

    private String merchantAccount;
    private Integer merchantType;
    private String merchantName;
    private String merchantTelephone;
    private Integer merchantStatus;

    private Integer agentId;
    private String agentAccount;
    private String agentName;
    private String agentTelephone;
    private Integer agentStatus;

    private String accountName;

    private Integer channelId;
    private String channelKey;
    private String channelOriName;
    private String channelShowName;
    private Integer channelStatus;
    private Integer channelType;
}
