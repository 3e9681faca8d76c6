/*
 * Mapper for the account table, with the generic CRUD methods plus an in-place adjustment of the
 * day_statistic column.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.Account;
import com.pelmevex.pay.model.mybatis.AccountExample;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountDAO extends MyBatisBaseDao<Account, Integer, AccountExample> {

    /**
     * Adds difference to day_statistic inside the UPDATE, so concurrent calls don't overwrite each
     * other. A negative difference lowers the value. Returns 0 when no row has that id.
     */
    @Update("update account set day_statistic = day_statistic + #{difference} where id = #{id}")
    int updateDayStatistic(@Param("id") int id, @Param("difference") BigDecimal difference);

}
