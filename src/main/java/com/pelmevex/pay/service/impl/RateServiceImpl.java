/*
 * Reads merchant rate rows through the VRate view and writes them through the Rate table. set
 * checks a merchant's rate against its agent's rate on the same channel, then inserts or updates
 * the row. The lookups return the first match or null.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.RateDAO;
import com.pelmevex.pay.dao.VRateDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.Rate;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.mybatis.VRateExample;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.RateService;
import com.pelmevex.pay.utils.TransactionUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class RateServiceImpl implements RateService {

    private static final Logger log = LoggerFactory.getLogger(RateServiceImpl.class);

    private final RateDAO rateDAO;

    private final VRateDAO vRateDAO;

    private final MerchantService merchantService;

    /**
     * There is one lock per bean instance, so it puts set calls in order only among threads of
     * this process.
     */
    private final Lock setLock = new ReentrantLock();

    @Autowired
    public RateServiceImpl(RateDAO rateDAO, VRateDAO vRateDAO, MerchantService merchantService) {
        this.rateDAO = rateDAO;
        this.vRateDAO = vRateDAO;
        this.merchantService = merchantService;
    }

    @Override
    public List<VRate> selectByExample(VRateExample example) {
        return vRateDAO.selectByExample(example);
    }

    @Override
    public long countByExample(VRateExample example) {
        return vRateDAO.countByExample(example);
    }

    @Override
    public List<VRate> selectByMerchantId(int merchantId) {
        VRateExample example = new VRateExample();
        example.createCriteria().andMerchantIdEqualTo(merchantId);

        return selectByExample(example);
    }

    @Override
    public VRate selectByMerchantIdAndChannelId(int merchantId, int channelId) {
        VRateExample example = new VRateExample();
        example.createCriteria().andMerchantIdEqualTo(merchantId)
                .andChannelIdEqualTo(channelId);

        // If several rows match, the first one returned is used; no match gives null.
        List<VRate> result = selectByExample(example);
        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Calls on this bean run one at a time, each holding the lock until its transaction ends, so two
     * calls cannot both see no row and both insert.
     */
    @Override
    public void set(Rate rate) {
        TransactionUtil.lockUntilCompletion(setLock);
        VMerchant merchant = merchantService.selectById(rate.getMerchantId());
        // Only an ordinary merchant that has an agent and is opening the channel (status 1) is
        // checked; agents, merchants without an agent and rows with any other status skip this.
        if (merchant.getType().equals(MerchantType.MERCHANT.getType())
                && merchant.getAgentId() != null
                && rate.getStatus() == 1) {
            //商户开通验证
            VRate agentOpen = selectByMerchantIdAndChannelId(merchant.getAgentId(), rate.getChannelId());

            // The agent must itself have a row for this channel with a status other than 0.
            if (agentOpen == null || agentOpen.getStatus() == 0) {
                //代理未开通
                throw new BusinessException(ErrorInfo.RATE_AGENT_UNOPEN);
            }

            // The merchant's rate must be at least the agent's: agent 0.6 with merchant 0.5 fails,
            // and equal rates pass.
            if (agentOpen.getRate() > rate.getRate()) {
                //代理费率高于商户
                throw new BusinessException(ErrorInfo.RATE_AGENT_LIMIT);
            }
        }

        // Whether a row already exists for this merchant and channel decides between insert and
        // update.
        VRate open = selectByMerchantIdAndChannelId(rate.getMerchantId(), rate.getChannelId());

        int result = 0;
        if (open == null) {
            result = rateDAO.insertSelective(rate);
        } else {
            // The update goes by the key held in rate, not by the row found above.
            result = rateDAO.updateByPrimaryKeySelective(rate);
        }

        // Any count other than exactly one affected row throws, and the class-level transaction
        // then rolls back.
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
    }
}
