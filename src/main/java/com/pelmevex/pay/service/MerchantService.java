/*
 * Declares merchant reads through the VMerchant view, writes on Merchant records, balance changes,
 * registration and agent handling.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.Merchant;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VMerchantExample;

import java.math.BigDecimal;
import java.util.List;

public interface MerchantService {

    VMerchant selectById(int merchantId);

    VMerchant selectByAccount(String account);

    List<VMerchant> selectByExample(VMerchantExample example);

    long countByExample(VMerchantExample example);

    void updateByIdSelective(Merchant record);

    /**
     * Call selectBalanceForUpdate earlier in the same transaction when amount is derived from the
     * current balance. That way no other transaction can change the row between the read and this
     * update.
     */
    void updateBalance(int merchantId, BigDecimal amount);

    /**
     * The committed balance, with the merchant locked until the current transaction ends.
     */
    BigDecimal selectBalanceForUpdate(int merchantId);

    void register(Merchant newMerchant);

    void checkAgent(int agentId);

    void clearAgent(int merchantId);
}
