/*
 * MyBatis mapper for WithdrawOrder rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.WithdrawOrder;
import com.pelmevex.pay.model.mybatis.WithdrawOrderExample;

import org.springframework.stereotype.Repository;

@Repository
public interface WithdrawOrderDAO extends MyBatisBaseDao<WithdrawOrder, Integer, WithdrawOrderExample> {
}
