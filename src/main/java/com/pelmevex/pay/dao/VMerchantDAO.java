/*
 * MyBatis mapper for VMerchant rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VMerchantExample;

import org.springframework.stereotype.Repository;

@Repository
public interface VMerchantDAO extends MyBatisBaseDao<VMerchant, Integer, VMerchantExample> {
}
