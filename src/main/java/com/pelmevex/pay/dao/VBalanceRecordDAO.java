/*
 * Mapper for VBalanceRecord rows that adds a single summed difference for the rows an example
 * selects.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.VBalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecordExample;

import java.math.BigDecimal;

import org.springframework.stereotype.Repository;

@Repository
public interface VBalanceRecordDAO extends MyBatisBaseDao<VBalanceRecord, Integer, VBalanceRecordExample> {
    BigDecimal sumDifferenceByExample(VBalanceRecordExample example);
}
