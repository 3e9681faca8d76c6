/*
 * Adds the signing link and the audit detail to an application row; these long text columns are
 * held only in this subclass. @SuperBuilder lets one builder set both these and the inherited
 * fields, and equals and toString include the inherited ones.
 */
package com.pelmevex.pay.model.mybatis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 小微商户申请及签约链接、驳回原因
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
public class WxMicroApplyWithBLOBs extends WxMicroApply implements Serializable {

    /**
     * 签约链接
     */
    private String signUrl;

    /**
     * 审核详情
     */
    private String auditDetail;

    private static final long serialVersionUID = 1L;
}
