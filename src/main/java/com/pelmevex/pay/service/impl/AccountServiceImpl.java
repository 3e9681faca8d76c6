/*
 * Provides account lookups and writes for the rest of the service layer. Reads go through
 * vAccountDAO and return VAccountWithBLOBs records, while writes go through accountDAO and take
 * AccountWithBLOBs records. Most writes that target one row require an affected count of exactly 1
 * and otherwise throw BusinessException, which rolls back the surrounding transaction.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.AccountDAO;
import com.pelmevex.pay.dao.VAccountDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.AccountExample;
import com.pelmevex.pay.model.mybatis.AccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.service.AccountService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Because of rollbackFor = Exception.class, every public method runs in a transaction that rolls
 * back on any exception, checked ones included.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class AccountServiceImpl implements AccountService {

    private final AccountDAO accountDAO;

    private final VAccountDAO vAccountDAO;

    @Autowired
    public AccountServiceImpl(AccountDAO accountDAO, VAccountDAO vAccountDAO) {
        this.accountDAO = accountDAO;
        this.vAccountDAO = vAccountDAO;
    }

    @Override
    public VAccountWithBLOBs selectById(int id) {
        // Unlike selectByAccountName, a missing id raises ACCOUNT_UNEXIST instead of returning
        // null.
        VAccountWithBLOBs account = vAccountDAO.selectByPrimaryKey(id);
        if (account == null) {
            throw new BusinessException(ErrorInfo.ACCOUNT_UNEXIST);
        }
        return account;
    }

    @Override
    public VAccountWithBLOBs selectByAccountName(String account) {
        VAccountExample example = new VAccountExample();
        example.createCriteria().andMerchantAccountEqualTo(account);
        // Yields the first match in DAO order, or null when none match, so callers must handle
        // null.
        List<VAccountWithBLOBs> result = this.selectByExample(example);
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public List<VAccountWithBLOBs> selectByExample(VAccountExample example) {
        return vAccountDAO.selectByExampleWithBLOBs(example);
    }

    @Override
    public long countByExample(VAccountExample example) {
        return vAccountDAO.countByExample(example);
    }

    @Override
    public void updateByIdSelective(AccountWithBLOBs account) {
        int result = accountDAO.updateByPrimaryKeySelective(account);
        // A count of 0 means no row had that id, and the update is treated as a failure.
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }

    @Override
    public void updateByExampleSelective(AccountWithBLOBs record, AccountExample example) {
        // The affected count is not checked, so matching zero rows, or many, completes without
        // error.
        accountDAO.updateByExampleSelective(record,example);
    }

    @Override
    public synchronized void register(AccountWithBLOBs account) {
        int result = accountDAO.insertSelective(account);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
    }

    @Override
    public void updateDayStatistic(int id, BigDecimal difference) {
        int result = accountDAO.updateDayStatistic(id,difference);
        // The DAO applies the difference to the row for id, and it must touch exactly one row.
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }
}
