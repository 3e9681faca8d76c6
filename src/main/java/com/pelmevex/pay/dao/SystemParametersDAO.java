/*
 * Mapper for SystemParameters rows that adds a query variant returning BLOB columns.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.SystemParametersExample;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface SystemParametersDAO extends MyBatisBaseDao<SystemParameters, Integer, SystemParametersExample> {
    /**
     * Use this instead of selectByExample when the BLOB-typed columns are needed.
     */
    List<SystemParameters> selectByExampleWithBLOBs(SystemParametersExample example);
}
