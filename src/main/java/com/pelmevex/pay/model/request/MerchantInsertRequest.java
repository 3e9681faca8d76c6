/*
 * Carries the fields for registering a merchant or an agent, checked by bean validation.
 */
package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 注册商户或代理商
 */
@Data
public class MerchantInsertRequest implements Serializable {

    @NotBlank(message = "账号不能为空")
    @Pattern(regexp = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$",
            message = "请输入正确的邮箱账号")
    private String account;

    /**
     * Accepts 6 to 16 non-space characters that are not all uppercase, all lowercase, all digits
     * or all symbols. For example, abc123 passes and abcdef fails.
     */
    @NotBlank(message = "密码不能为空")
    @Pattern(regexp = "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{6,16}$",
            message = "请输入至少包含大小写字母、数字和特殊字符其中两种的6-16位密码")
    private String password;

    @NotBlank(message = "名称不能为空")
    private String name;

    private String telephone;

    /** 所属代理商 */
    private Integer agentId;

    /** 类型 1-代理商 2-商户 */
    @NotNull(message = "类型不能为空")
    private Integer type;

    @NotNull(message = "状态不能为空")
    private Integer status;
}
