package com.pelmevex.pay.model.request;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 统一下单. amount is in fen; sign is the uppercase MD5 that ApiController.insertOrder checks.
 */
@Data
public class TradeOrderInsertRequest implements Serializable {

    @NotBlank(message = "商户号不能为空")
    private String merchantId;

    @NotBlank(message = "商户订单号不能为空")
    private String mOrderId;

    @NotBlank(message = "订单金额不能为空")
    private String amount;

    @NotBlank(message = "订单描述不能为空")
    private String body;

    @NotBlank(message = "支付方式不能为空")
    private String payType;

    @NotBlank(message = "异步地址不能为空")
    private String notifyUrl;

    private String returnUrl;

    @NotBlank(message = "签名不能为空")
    private String sign;

    /** 指定收款账号 */
    private String accountId;

    /** 用户IP, wx_h5 必传 */
    private String ip;

    /** 1-返回收银台二维码页面 */
    private String useCodePage;

    /**
     * Lets the request parameter "mOrderId" bind: for getMOrderId the bean property would be named
     * "MOrderId".
     */
    public void setmOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }
}
