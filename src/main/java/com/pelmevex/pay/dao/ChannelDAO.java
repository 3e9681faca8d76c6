/*
 * MyBatis mapper for Channel rows, keyed by an Integer id, with only the generic methods.
 */
package com.pelmevex.pay.dao;

import com.pelmevex.pay.model.mybatis.Channel;
import com.pelmevex.pay.model.mybatis.ChannelExample;

import org.springframework.stereotype.Repository;

@Repository
public interface ChannelDAO extends MyBatisBaseDao<Channel, Integer, ChannelExample> {
}
