/*
 * Carries filters for trade statistics by merchant, account name or agent, with PageParam's paging
 * fields. No field declared here is validated.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询商户或收款账号的交易统计
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StatisticalQueryRequest extends PageParam implements Serializable {

    private Integer merchantId;

    private String merchantName;

    private String accountName;

    private Integer agentId;

    private String agentName;
}
