/*
 * Carries filters for listing balance-change records together with PageParam's paging fields. Bean
 * validation requires merchantType. The merchant, agent, change-type and related-order filters are
 * optional.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询余额变动记录
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BalanceRecordQueryRequest extends PageParam implements Serializable {

    /** 商户类型 */
    @NotNull(message = "商户类型不能为空")
    private Integer merchantType;

    private Integer merchantId;

    private String merchantName;

    private Integer agentId;

    private String agentName;

    /** 变动类型 */
    private Integer type;

    /** 关联订单号 */
    private String relevantOrderId;
}
