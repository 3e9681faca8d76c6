/*
 * Carries optional filters for listing micro-merchant applications, plus PageParam's paging
 * fields. The fields match the columns WxMicroApplyExample can filter on. No field is validated.
 */
package com.pelmevex.pay.model.request;

import com.pelmevex.pay.model.PageParam;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询小微商户申请
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WxMicroApplyQueryRequest extends PageParam implements Serializable {

    private String applymentId;

    private String businessCode;

    private String subMchId;

    private String merchantShortname;

    private String idCardName;

    private String contactPhone;

    private String applymentState;
}
