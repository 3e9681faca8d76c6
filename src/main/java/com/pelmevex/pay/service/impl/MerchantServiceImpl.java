/*
 * Manages merchants, and also agents, which are merchants with the AGENT type. Reads go through
 * vMerchantDAO as VMerchant records, and writes go through merchantDAO as Merchant records. When a
 * merchant names an agent, checkAgent checks that agent before the merchant is registered or
 * updated. BalanceRecordServiceImpl uses selectBalanceForUpdate and updateBalance to read the
 * balance and then apply a change inside one transaction. Single-row writes must report exactly
 * one affected row, or they throw BusinessException and roll back.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.MerchantDAO;
import com.pelmevex.pay.dao.VMerchantDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.Merchant;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VMerchantExample;
import com.pelmevex.pay.service.MerchantService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class MerchantServiceImpl implements MerchantService {

    private final MerchantDAO merchantDAO;

    private final VMerchantDAO vMerchantDAO;

    @Autowired
    public MerchantServiceImpl(MerchantDAO merchantDAO, VMerchantDAO vMerchantDAO) {
        this.merchantDAO = merchantDAO;
        this.vMerchantDAO = vMerchantDAO;
    }

    @Override
    public VMerchant selectById(int id) {
        // The DAO result is returned unchecked, and checkAgent treats a null here as an agent that
        // does not exist.
        return vMerchantDAO.selectByPrimaryKey(id);
    }

    @Override
    public VMerchant selectByAccount(String account) {
        VMerchantExample example = new VMerchantExample();
        example.createCriteria().andAccountEqualTo(account);
        List<VMerchant> result = this.selectByExample(example);
        // Returns the first match, or null when none, and register reads null as meaning the
        // account name is free.
        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<VMerchant> selectByExample(VMerchantExample example) {
        return vMerchantDAO.selectByExample(example);
    }

    @Override
    public long countByExample(VMerchantExample example) {
        return vMerchantDAO.countByExample(example);
    }

    @Override
    public void updateByIdSelective(Merchant merchant) {
        // A null agentId skips the check, so only a newly named agent is checked.
        if (merchant.getAgentId() != null) {
            checkAgent(merchant.getAgentId());
        }
        int result = merchantDAO.updateByPrimaryKeySelective(merchant);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }

    @Override
    public synchronized void updateBalance(int id, BigDecimal difference) {
        // synchronized serialises balance updates on this bean only within one JVM, and the update
        // must touch exactly one row.
        int result = merchantDAO.updateBalance(id, difference);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }

    @Override
    public BigDecimal selectBalanceForUpdate(int id) {
        return merchantDAO.selectBalanceForUpdate(id);
    }

    @Override
    public synchronized void register(Merchant merchant) {
        if (merchant.getAgentId() != null) {
            checkAgent(merchant.getAgentId());
        }
        //检查账户是否已存在
        VMerchant checkAccount = selectByAccount(merchant.getAccount());
        if (checkAccount != null) {
            throw new BusinessException(ErrorInfo.MERCHANT_ACCOUNT_EXIST);
        }
        // The create time is always set here, replacing any value the caller supplied.
        merchant.setCreateTime(new Date());
        int result = merchantDAO.insertSelective(merchant);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
    }

    /**
     * 检查代理商是否有效
     *
     * @param agentId 代理商id
     */
    @Override
    public void checkAgent(int agentId) {
        VMerchant agent = selectById(agentId);
        // A missing merchant and a merchant of a non-agent type both raise AGENT_UNEXIST, for
        // example an id that points to an ordinary merchant.
        if (agent == null || !agent.getType().equals(MerchantType.AGENT.getType())) {
            throw new BusinessException(ErrorInfo.AGENT_UNEXIST);
        } else {
            // Only status 1 counts as banned, and every other status passes the check.
            if (agent.getStatus() == 1) {
                throw new BusinessException(ErrorInfo.AGENT_BANNED);
            }
        }
    }

    @Override
    public void clearAgent(int merchantId) {
        // Exactly one merchant row must be changed, otherwise the call fails and rolls back.
        int result = merchantDAO.clearAgent(merchantId);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }
}
