/*
 * Mapper for VRechargeOrder rows that adds a total amount for the rows an example selects.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.VRechargeOrder;
import com.pelmevex.pay.model.mybatis.VRechargeOrderExample;

import java.math.BigDecimal;

import org.springframework.stereotype.Repository;

@Repository
public interface VRechargeOrderDAO extends MyBatisBaseDao<VRechargeOrder, Integer, VRechargeOrderExample> {
    BigDecimal sumAmountByExample(VRechargeOrderExample example);
}
