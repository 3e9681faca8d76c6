/*
 * Declares the insertion of balance records and reads over the VBalanceRecord view. The reads
 * include a count and an amount sum, both filtered by the same example criteria.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecordExample;

import java.math.BigDecimal;
import java.util.List;

public interface BalanceRecordService {

    void insertSelective(BalanceRecord record);

    List<VBalanceRecord> selectByExample(VBalanceRecordExample example);

    long countByExample(VBalanceRecordExample example);

    BigDecimal sumAmountByExample(VBalanceRecordExample example);
}
