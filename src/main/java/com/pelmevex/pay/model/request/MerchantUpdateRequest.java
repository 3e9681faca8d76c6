package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 修改商户. account, password, status and agentId are applied only for a system user.
 */
@Data
public class MerchantUpdateRequest implements Serializable {

    @NotNull(message = "ID不能为空")
    private Integer id;

    private String name;

    private String telephone;

    private String account;

    private String password;

    private Integer status;

    private Integer agentId;
}
