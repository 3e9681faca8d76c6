/*
 * Declares storage of micro-merchant applications keyed by applyment id: lookup, count, insert,
 * and a selective update that matches on the applyment id of the record passed in.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.WxMicroApplyExample;
import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;

import java.util.List;

public interface WxMicroApplyService {

    List<WxMicroApplyWithBLOBs> selectByExample(WxMicroApplyExample example);

    WxMicroApplyWithBLOBs selectByApplymentId(String applymentId);

    long countByExample(WxMicroApplyExample example);

    void insertSelective(WxMicroApplyWithBLOBs newApply);

    void updateByApplymentIdSelective(WxMicroApplyWithBLOBs newApply);
}
