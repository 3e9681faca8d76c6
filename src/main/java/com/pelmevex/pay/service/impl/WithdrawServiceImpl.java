/*
 * Records merchant withdrawal orders and their review, keeping the merchant balance in step
 * through balance records. Creating a withdrawal deducts its amount at once. Review either
 * approves the order or rejects it and writes a matching refund, and both outcomes apply only to
 * an order still in status 0. Reads use the VWithdrawOrderDAO view and writes go to
 * WithdrawOrderDAO, inside a transaction that rolls back on any exception.
 */
package com.pelmevex.pay.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.dao.VWithdrawOrderDAO;
import com.pelmevex.pay.dao.WithdrawOrderDAO;
import com.pelmevex.pay.enums.BalanceRecordType;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.VWithdrawOrder;
import com.pelmevex.pay.model.mybatis.VWithdrawOrderExample;
import com.pelmevex.pay.model.mybatis.WithdrawOrder;
import com.pelmevex.pay.model.mybatis.WithdrawOrderExample;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.service.WithdrawService;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class WithdrawServiceImpl implements WithdrawService {

    private final WithdrawOrderDAO withdrawOrderDAO;
    private final VWithdrawOrderDAO vWithdrawOrderDAO;
    private final BalanceRecordService balanceRecordService;
    private final HttpSession session;

    @Autowired
    public WithdrawServiceImpl(WithdrawOrderDAO withdrawOrderDAO,
                               VWithdrawOrderDAO vWithdrawOrderDAO,
                               BalanceRecordService balanceRecordService,
                               HttpSession session) {
        this.withdrawOrderDAO = withdrawOrderDAO;
        this.vWithdrawOrderDAO = vWithdrawOrderDAO;
        this.balanceRecordService = balanceRecordService;
        this.session = session;
    }

    @Override
    public List<VWithdrawOrder> selectByExample(VWithdrawOrderExample example) {
        return vWithdrawOrderDAO.selectByExample(example);
    }

    @Override
    public long countByExample(VWithdrawOrderExample example) {
        return vWithdrawOrderDAO.countByExample(example);
    }

    /**
     * Returns the first row for the order id or null; there is no status filter, so an already
     * reviewed order is still returned.
     */
    @Override
    public VWithdrawOrder selectByOrderId(String orderId) {
        VWithdrawOrderExample example = new VWithdrawOrderExample();
        example.createCriteria().andOrderIdEqualTo(orderId);
        List<VWithdrawOrder> result = selectByExample(example);
        if (result.size() > 0)
            return result.get(0);
        return null;
    }

    /**
     * Synchronized on this bean. The deduction is written right after the insert, so the balance
     * drops before any review; e.g. an amount of 100.00 is booked as -100.00. A failed insert
     * throws before any balance record exists.
     */
    @Override
    public synchronized void insertSelective(WithdrawOrder order) {
        int result = withdrawOrderDAO.insertSelective(order);
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);
        }
        BalanceRecord balanceRecord = BalanceRecord.builder()
                .merchantId(order.getMerchantId())
                .reason(BalanceRecordType.WITHDRAW.getMsg())
                .type(BalanceRecordType.WITHDRAW.getType())
                .relevantOrderId(order.getOrderId())
                .difference(order.getAmount().multiply(new BigDecimal(-1)))
                .build();
        balanceRecordService.insertSelective(balanceRecord);
    }

    @Override
    public JSONObject sumAmountByExample(VWithdrawOrderExample example) {
        return vWithdrawOrderDAO.sumByExample(example);
    }

    /**
     * A result of 1 approves (status 1) and any other value rejects (status 2); the parameter is
     * then reused to hold the updated-row count.
     */
    @Override
    public synchronized void review(String orderId, int result, String reason) {

        // Both updates carry this status 0 condition, so an order already reviewed matches no row,
        // the count is 0, and the final check throws.
        WithdrawOrderExample example = new WithdrawOrderExample();
        example.createCriteria().andOrderIdEqualTo(orderId)
                .andStatusEqualTo(0);
        VWithdrawOrder order = selectByOrderId(orderId);
        if (order == null) {
            throw new BusinessException("订单不存在或已处理，请刷新查看");
        }
        if (result == 1) {
            WithdrawOrder update = WithdrawOrder.builder()
                    .id(order.getId())
                    .status(1)
                    .build();
            result = withdrawOrderDAO.updateByExampleSelective(update, example);
        } else {
            // Rejection refunds the full amount as a positive difference before the status change.
            // If the update then finds no pending row, the exception rolls this refund back as
            // well.
            BalanceRecord balanceRecord = BalanceRecord.builder()
                    .merchantId(order.getMerchantId())
                    .reason("提现失败，金额原路返回。原因：" + reason)
                    .type(BalanceRecordType.WITHDRAW.getType())
                    .relevantOrderId(orderId)
                    .difference(order.getAmount())
                    .build();
            balanceRecordService.insertSelective(balanceRecord);
            WithdrawOrder update = WithdrawOrder.builder()
                    .id(order.getId())
                    .status(2)
                    .build();
            result = withdrawOrderDAO.updateByExampleSelective(update, example);
        }

        if (result != 1)
            throw new BusinessException("操作失败");
    }
}
