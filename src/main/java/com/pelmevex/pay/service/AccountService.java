/*
 * Declares the account lookups, updates and registration. Reads return the VAccountWithBLOBs view
 * type, while writes take AccountWithBLOBs.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.AccountExample;
import com.pelmevex.pay.model.mybatis.AccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;

import java.math.BigDecimal;
import java.util.List;

public interface AccountService {

    VAccountWithBLOBs selectById(int accountId);

    VAccountWithBLOBs selectByAccountName(String accountName);

    List<VAccountWithBLOBs> selectByExample(VAccountExample example);

    long countByExample(VAccountExample example);

    void updateByIdSelective(AccountWithBLOBs record);

    /**
     * Only the non-null fields of record are written. ClearDayStatisticTask relies on this,
     * passing an empty example so that only dayStatistic is zeroed on all rows.
     */
    void updateByExampleSelective(AccountWithBLOBs record, AccountExample example);

    void register(AccountWithBLOBs newAccount);

    /**
     * Adds difference to the day statistic of the account with this id.
     */
    void updateDayStatistic(int accountId, BigDecimal difference);
}
