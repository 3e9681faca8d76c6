/*
 * Declares lookups of payment channels by example, by numeric id or by string key, plus a count
 * and a selective update by id.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.Channel;
import com.pelmevex.pay.model.mybatis.ChannelExample;

import java.util.List;

public interface ChannelService {

    List<Channel> selectByExample(ChannelExample example);

    long countByExample(ChannelExample example);

    Channel selectById(int id);

    Channel selectByKey(String key);

    void updateByIdSelective(Channel record);
}
