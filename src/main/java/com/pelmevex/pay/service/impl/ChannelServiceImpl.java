/*
 * Acts as a thin service over ChannelDAO that lists, counts and fetches payment channels by id or
 * by key, and updates one channel. Only the key lookup and the update add logic. The key lookup
 * picks the first match, and the update insists on exactly one affected row.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.ChannelDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.Channel;
import com.pelmevex.pay.model.mybatis.ChannelExample;
import com.pelmevex.pay.service.ChannelService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ChannelServiceImpl implements ChannelService {

    private final ChannelDAO channelDAO;

    @Autowired
    public ChannelServiceImpl(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    @Override
    public List<Channel> selectByExample(ChannelExample example) {
        return channelDAO.selectByExample(example);
    }

    @Override
    public long countByExample(ChannelExample example) {
        return channelDAO.countByExample(example);
    }

    @Override
    public Channel selectById(int id) {
        // The DAO result is returned unchecked, so a missing id does not raise an exception here.
        return channelDAO.selectByPrimaryKey(id);
    }

    @Override
    public Channel selectByKey(String key) {
        ChannelExample example = new ChannelExample();
        example.createCriteria().andKeyEqualTo(key);
        // Returns the first channel with this key in DAO order, or null when none has it.
        List<Channel> response = channelDAO.selectByExample(example);
        if (response.size() > 0) {
            return response.get(0);
        }
        return null;
    }

    @Override
    public void updateByIdSelective(Channel channel) {
        int result = channelDAO.updateByPrimaryKeySelective(channel);
        // Any count other than 1 is treated as a failed update and rolls back the transaction.
        if (result != 1) {
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
        }
    }
}
