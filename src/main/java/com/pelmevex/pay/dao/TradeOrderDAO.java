/*
 * MyBatis mapper for TradeOrder rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.TradeOrderExample;

import org.springframework.stereotype.Repository;

@Repository
public interface TradeOrderDAO extends MyBatisBaseDao<TradeOrder, Integer, TradeOrderExample> {
}
