/*
 * Read mapper for VRate rows. Its key type is VRate itself, so key lookups take a VRate instance.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.mybatis.VRateExample;

import org.springframework.stereotype.Repository;

@Repository
public interface VRateDAO extends MyBatisBaseDao<VRate, VRate, VRateExample> {
}
