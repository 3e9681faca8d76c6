/*
 * Mapper for VAccount rows typed with the BLOB-bearing model, adding an example query that returns
 * BLOB columns.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface VAccountDAO extends MyBatisBaseDao<VAccountWithBLOBs, Integer, VAccountExample> {
    List<VAccountWithBLOBs> selectByExampleWithBLOBs(VAccountExample example);
}
