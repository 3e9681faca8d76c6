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
     * Status and userRemark are recorded against the withdraw order named by orderId.
     */
    void review(String orderId, int status, String userRemark);
}
