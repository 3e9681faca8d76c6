/*
 * Mapper for VWithdrawOrder rows keyed by the row type itself, adding a JSON aggregate over the
 * rows an example selects.
 */
package com.pelmevex.pay.dao;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.model.mybatis.VWithdrawOrder;
import com.pelmevex.pay.model.mybatis.VWithdrawOrderExample;

import org.springframework.stereotype.Repository;

@Repository
public interface VWithdrawOrderDAO extends MyBatisBaseDao<VWithdrawOrder, VWithdrawOrder, VWithdrawOrderExample> {
    JSONObject sumByExample(VWithdrawOrderExample example);
}
