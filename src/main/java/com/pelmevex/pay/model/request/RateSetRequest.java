/*
 * Sets one merchant's rate on one channel. The rate is in ten-thousandths and validated from 0 to
 * 10000 inclusive, so 60 means 0.6%. Status 1 opens the channel and 0 closes it.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 设置费率
 */
@Data
public class RateSetRequest implements Serializable {

    @NotNull(message = "商户号不能为空")
    private Integer merchantId;

    @NotNull(message = "通道不能为空")
    private Integer channelId;

    /** 费率（万分位） */
    @NotNull(message = "费率不能为空")
    @DecimalMin(value = "0", message = "费率最低为0")
    @DecimalMax(value = "10000", message = "费率最高万分之10000")
    private Integer rate;

    /** 状态 1-开通 0-关闭 */
    @NotNull(message = "状态不能为空")
    private Integer status;
}
