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
    JSONObject alipayQrInit(VAccountWithBLOBs account, String orderId, String userId, BigDecimal amount, String body, String notifyUrlSuffix, String returnUrl)
            throws AlipayApiException;

    JSONObject alipayQrInit(RechargeOrder order, VAccountWithBLOBs account, String userId) throws AlipayApiException;

    JSONObject alipayQrInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account, String userId) throws AlipayApiException;

    /**
     * Unlike alipayQrInit there is no buyer userId: amount follows orderId directly, so positional
     * calls must not be copied across.
     */
    JSONObject alipayH5Init(VAccountWithBLOBs account, String orderId, BigDecimal amount, String body, String notifyUrlSuffix, String returnUrl)
            throws AlipayApiException;

    JSONObject alipayH5Init(RechargeOrder order, VAccountWithBLOBs account) throws AlipayApiException;

    JSONObject alipayH5Init(VTradeOrderWithBLOBs order, VAccountWithBLOBs account) throws AlipayApiException;

    /**
     * Only the WeChat variant takes openId and ip, and unlike the Alipay overloads it
     * declares no checked exception.
     */
    JSONObject wxpayInit(VAccountWithBLOBs account, String orderId, BigDecimal amount, String body, String notifyUrlSuffix, String returnUrl, String openId, String ip);

    JSONObject wxpayInit(RechargeOrder order, VAccountWithBLOBs account);

    JSONObject wxpayInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account);
}
