/*
 * Carries filters for listing receiving accounts, on top of the paging fields inherited from
 * PageParam. No field declared here has a validation constraint.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询收款账号
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AccountQueryRequest extends PageParam implements Serializable {

    /** 通道关键字 */
    private String channelKey;

    private Integer id;

    private String name;

    private Integer merchantId;

    private String merchantAccount;

    private String merchantName;

    private Integer agentId;

    private String agentName;

    private Integer status;
}
