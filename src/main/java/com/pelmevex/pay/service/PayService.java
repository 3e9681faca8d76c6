package com.pelmevex.pay.service;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;

import java.math.BigDecimal;

public interface PayService {

    /**
     * Each payment type has one overload that takes explicit fields and two more that take a
     * RechargeOrder or a VTradeOrderWithBLOBs.
     */
    JSONObject alipayQrInit(VAccountWithBLOBs account, String outTradeNo, String subject, BigDecimal amount, String notifyUrl, String returnUrl, String buyer_id)
            throws AlipayApiException;

    JSONObject alipayQrInit(RechargeOrder order, VAccountWithBLOBs account, String notifyUrl) throws AlipayApiException;

    JSONObject alipayQrInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account, String notifyUrl) throws AlipayApiException;

    /**
     * Parameter order differs from alipayQrInit: here amount comes before subject, so positional
     * calls must not be copied across.
     */
    JSONObject alipayH5Init(VAccountWithBLOBs account, String outTradeNo, BigDecimal amount, String subject, String notifyUrl, String returnUrl)
            throws AlipayApiException;

    JSONObject alipayH5Init(RechargeOrder order, VAccountWithBLOBs account) throws AlipayApiException;

    JSONObject alipayH5Init(VTradeOrderWithBLOBs order, VAccountWithBLOBs account) throws AlipayApiException;

    /**
     * Only the WeChat variant takes clientIp and openId, and unlike the Alipay overloads it
     * declares no checked exception.
     */
    JSONObject wxpayInit(VAccountWithBLOBs account, String outTradeNo, BigDecimal amount, String subject, String notifyUrl, String returnUrl, String clientIp, String openId);

    JSONObject wxpayInit(RechargeOrder order, VAccountWithBLOBs account);

    JSONObject wxpayInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account);
}
