/*
 * Stores, looks up and updates applyment records keyed by applyment id through WxMicroApplyDAO,
 * including BLOB columns. Inserts and updates throw BusinessException unless exactly one row is
 * affected. The class declares no @Transactional of its own.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.WxMicroApplyDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.WxMicroApplyExample;
import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;
import com.pelmevex.pay.service.WxMicroApplyService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class WxMicroApplyServiceImpl implements WxMicroApplyService {
    private final WxMicroApplyDAO wxMicroApplyDAO;

    public WxMicroApplyServiceImpl(WxMicroApplyDAO wxMicroApplyDAO) {
        this.wxMicroApplyDAO = wxMicroApplyDAO;
    }

    @Override
    public List<WxMicroApplyWithBLOBs> selectByExample(WxMicroApplyExample example) {
        return wxMicroApplyDAO.selectByExampleWithBLOBs(example);
    }

    /**
     * Returns the first row for the id or null; with no ordering set, duplicates come back in
     * whatever order the database gives.
     */
    @Override
    public WxMicroApplyWithBLOBs selectByApplymentId(String applymentId) {
        WxMicroApplyExample example = new WxMicroApplyExample();
        example.createCriteria().andApplymentIdEqualTo(applymentId);
        List<WxMicroApplyWithBLOBs> result = selectByExample(example);
        if (result.size() > 0){
            return result.get(0);
        }
        return null;
    }

    @Override
    public long countByExample(WxMicroApplyExample example) {
        return wxMicroApplyDAO.countByExample(example);
    }

    @Override
    public void insertSelective(WxMicroApplyWithBLOBs wxMicroApplyWithBLOBs) {
        int result = wxMicroApplyDAO.insertSelective(wxMicroApplyWithBLOBs);
        if (result != 1){
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
    }

    /**
     * The applyment id inside the record selects the row, and only its non-null fields are
     * written. Zero matching rows, or more than one, throws DATASOURCE_UPDATE_ERROR.
     */
    @Override
    public void updateByApplymentIdSelective(WxMicroApplyWithBLOBs wxMicroApplyWithBLOBs) {
        WxMicroApplyExample example = new WxMicroApplyExample();
        example.createCriteria().andApplymentIdEqualTo(wxMicroApplyWithBLOBs.getApplymentId());
        int result = wxMicroApplyDAO.updateByExampleSelective(wxMicroApplyWithBLOBs, example);
        if (result != 1){
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }
}
