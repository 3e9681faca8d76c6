/*
 * Writes balance-change records for merchants and keeps each merchant's balance in step with them
 * through MerchantService. The other methods read, count or total records through
 * vBalanceRecordDAO. insertSelective fills before, after and create time on the caller's record
 * object itself. Because the class is transactional, an exception at any step also undoes the
 * record insert or the balance change made earlier in the same call.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.BalanceRecordDAO;
import com.pelmevex.pay.dao.VBalanceRecordDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecordExample;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.service.MerchantService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class BalanceRecordServiceImpl implements BalanceRecordService {

    private final BalanceRecordDAO balanceRecordDAO;

    private final VBalanceRecordDAO vBalanceRecordDAO;

    private final MerchantService merchantService;

    @Autowired
    public BalanceRecordServiceImpl(BalanceRecordDAO balanceRecordDAO, VBalanceRecordDAO vBalanceRecordDAO, MerchantService merchantService) {
        this.balanceRecordDAO = balanceRecordDAO;
        this.vBalanceRecordDAO = vBalanceRecordDAO;
        this.merchantService = merchantService;
    }

    /**
     * Steps run in a fixed order: read the current balance, locking the merchant until the
     * transaction ends, compute before and after, insert the record, then apply the difference to
     * the balance.
     */
    @Override
    public void insertSelective(BalanceRecord record) {
        //如果发生的金额是0，则直接返回
        if (record.getDifference().compareTo(new BigDecimal(0)) == 0) {
            // compareTo is used rather than equals, so 0.00 also counts as zero, and nothing is
            // inserted or changed.
            return;
        }
        VMerchant merchant = merchantService.selectById(record.getMerchantId());
        // The balance from selectById is replaced with the value returned by
        // selectBalanceForUpdate, so before and after are computed from that later read.
        merchant.setBalance(merchantService.selectBalanceForUpdate(merchant.getId()));
        record.setBefore(merchant.getBalance());
        // For example, a balance of 100.00 with difference -30.00 gives 70.00, while a difference
        // of -120.00 gives -20.00.
        BigDecimal after = merchant.getBalance().add(record.getDifference());
        //如果发生后的余额小于0则是违规操作,退回
        if (after.compareTo(new BigDecimal(0)) < 0) {
            // This is thrown before any write, so a rejected change leaves no record and no
            // balance change.
            throw new BusinessException(ErrorInfo.MERCHANT_BALANCE_LIMIT);
        }
        record.setAfter(after);
        record.setCreateTime(new Date());
        //插入记录,校验结果
        int result = balanceRecordDAO.insertSelective(record);
        if (result != 1) {
            // A failed insert stops here, so updateBalance is never reached and the balance stays
            // as it was.
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
        //更新用户余额
        merchantService.updateBalance(merchant.getId(), record.getDifference());
    }

    @Override
    public List<VBalanceRecord> selectByExample(VBalanceRecordExample example) {
        return vBalanceRecordDAO.selectByExample(example);
    }

    @Override
    public long countByExample(VBalanceRecordExample example) {
        return vBalanceRecordDAO.countByExample(example);
    }

    @Override
    public BigDecimal sumAmountByExample(VBalanceRecordExample example) {
        // The total comes from the DAO's sum of the difference column over the records that match.
        return vBalanceRecordDAO.sumDifferenceByExample(example);
    }
}
