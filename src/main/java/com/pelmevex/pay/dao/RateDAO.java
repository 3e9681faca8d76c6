/*
 * MyBatis mapper for Rate rows, keyed by a RateKey object rather than a single id.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.Rate;
import com.pelmevex.pay.model.mybatis.RateExample;
import com.pelmevex.pay.model.mybatis.RateKey;

import org.springframework.stereotype.Repository;

@Repository
public interface RateDAO extends MyBatisBaseDao<Rate, RateKey, RateExample> {
}
