/*
 * Declares the trade order lifecycle and the queries and statistics over the VTradeOrderWithBLOBs
 * view. The lifecycle covers creation against an account, which returns a JSON payload, pay
 * processing, close, complete and the merchant callback. TradeOrderListener and
 * MyApplicationRunner drive callback and close by platform order id.
 */
package com.pelmevex.pay.service;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.TradeOrderExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;

import java.util.List;

public interface TradeService {

    List<VTradeOrderWithBLOBs> selectByExample(VTradeOrderExample example);

    long countByExample(VTradeOrderExample example);

    VTradeOrderWithBLOBs selectByPlatformOrderId(String platformOrderId);

    VTradeOrderWithBLOBs selectByMerchantOrderId(String merchantOrderId);

    void updateByIdSelective(TradeOrder newOrder);

    void updateByExampleSelective(TradeOrder tradeOrder, TradeOrderExample example);

    JSONObject insertSelective(TradeOrder order, VAccountWithBLOBs account) throws AlipayApiException;

    JSONObject sumByExample(VTradeOrderExample example);

    void processPay(String platformOrderId, int status);

    /**
     * TradeOrderListener calls this for ids from the close queue, while MyApplicationRunner closes
     * stale orders by a bulk update instead.
     */
    void close(String platformOrderId);

    void complete(String platformOrderId);

    /**
     * MyApplicationRunner calls this for each SUCCESS order with notify status 0 and, like
     * TradeOrderListener, ignores the returned int.
     */
    int callback(String platformOrderId);

    List<JSONObject> statisticalMerchantByExample(VTradeOrderExample example);

    long countStatisticalMerchantByExample(VTradeOrderExample example);

    List<JSONObject> statisticalAccountByExample(VTradeOrderExample example);

    long countStatisticalAccountByExample(VTradeOrderExample example);
}
