package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.WxMicroApplyExample;
import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The interface Wx micro apply dao.
 */
@Repository
public interface WxMicroApplyDAO extends MyBatisBaseDao<WxMicroApplyWithBLOBs, Integer, WxMicroApplyExample> {
    /**
     * Select by example, including BLOB columns.
     *
     * @param example the example
     * @return the list
     */
    List<WxMicroApplyWithBLOBs> selectByExampleWithBLOBs(WxMicroApplyExample example);
}
