/*
 * MyBatis mapper for BalanceRecord rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.BalanceRecordExample;

import org.springframework.stereotype.Repository;

@Repository
public interface BalanceRecordDAO extends MyBatisBaseDao<BalanceRecord, Integer, BalanceRecordExample> {
}
