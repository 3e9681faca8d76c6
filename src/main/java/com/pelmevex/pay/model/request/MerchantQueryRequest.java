/*
 * Carries filters for listing merchants or agents together with PageParam's paging fields. type is
 * required, 1 for agents and 2 for merchants. The agent, id, account, name, telephone and status
 * filters are optional.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询商户或代理商
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MerchantQueryRequest extends PageParam implements Serializable {

    /** 类型 1-代理商 2-商户 */
    @NotNull(message = "类型不能为空")
    private Integer type;

    private Integer agentId;

    private String agentName;

    private Integer id;

    private String account;

    private String name;

    private String telephone;

    private Integer status;
}
