/*
 * Declares recharge order queries over the VRechargeOrder view, order creation that returns a JSON
 * result, status processing, an amount sum and selective updates.
 */
package com.pelmevex.pay.service;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.RechargeOrderExample;
import com.pelmevex.pay.model.mybatis.VRechargeOrder;
import com.pelmevex.pay.model.mybatis.VRechargeOrderExample;

import java.math.BigDecimal;
import java.util.List;

public interface RechargeService {

    List<VRechargeOrder> selectByExample(VRechargeOrderExample example);

    long countByExample(VRechargeOrderExample example);

    VRechargeOrder selectByOrderId(String orderId);

    JSONObject insertSelective(RechargeOrder order) throws Exception;

    /**
     * RechargeOrderListener calls this with status 2 for ids taken from the recharge close queue.
     */
    void process(String orderId, int status);

    BigDecimal sumAmountByExample(VRechargeOrderExample example);

    void updateByIdSelective(RechargeOrder newRecord);

    /**
     * MyApplicationRunner uses this to move stale status 0 orders to status 2 in a single bulk
     * update.
     */
    void updateByExampleSelective(RechargeOrder newRecord, RechargeOrderExample example);
}
