/*
 * MyBatis mapper for RechargeOrder rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.RechargeOrderExample;

import org.springframework.stereotype.Repository;

@Repository
public interface RechargeOrderDAO extends MyBatisBaseDao<RechargeOrder, Integer, RechargeOrderExample> {
}
