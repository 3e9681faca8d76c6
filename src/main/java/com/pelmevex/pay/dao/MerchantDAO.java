/*
 * Mapper for the merchant table that adds balance adjustment, a locking balance read, and clearing
 * of the agent link to the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.Merchant;
import com.pelmevex.pay.model.mybatis.MerchantExample;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
public interface MerchantDAO extends MyBatisBaseDao<Merchant, Integer, MerchantExample> {

    /**
     * The balance is changed by difference inside the SQL rather than read and written back. The
     * Java parameter mid is bound under the name id. Returns the number of rows updated.
     */
    @Update("update merchant set balance = balance + #{difference} where id = #{id}")
    int updateBalance(@Param("id") int mid, @Param("difference") BigDecimal difference);

    /**
     * Reads the balance and locks the merchant's row until the transaction ends.
     */
    @Select("select balance from merchant where id = #{id} for update")
    BigDecimal selectBalanceForUpdate(int mid);

    /**
     * Sets agent_id to null for one merchant. The single parameter fills #{id}, and 0 comes back
     * when no row matches.
     */
    @Update("update merchant set agent_id = null where id = #{id}")
    int clearAgent(int mid);
}
