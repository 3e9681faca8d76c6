package com.pelmevex.pay.service;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.model.mybatis.VWithdrawOrder;
import com.pelmevex.pay.model.mybatis.VWithdrawOrderExample;
import com.pelmevex.pay.model.mybatis.WithdrawOrder;

import java.util.List;

public interface WithdrawService {

    List<VWithdrawOrder> selectByExample(VWithdrawOrderExample example);

    long countByExample(VWithdrawOrderExample example);

    VWithdrawOrder selectByOrderId(String orderId);

    void insertSelective(WithdrawOrder order) throws Exception;

    /**
     * Returns the sum as a JSONObject, unlike the BigDecimal sums of the recharge and balance
     * services.
     */
    JSONObject sumAmountByExample(VWithdrawOrderExample example);

    /**
     * Result 1 pays out the withdraw order named by orderId; any other result rejects it and returns
     * the amount, with reason in the balance record.
     */
    void review(String orderId, int result, String reason);
}
