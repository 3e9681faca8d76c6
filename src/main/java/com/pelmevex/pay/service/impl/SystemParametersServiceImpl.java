/*
 * Serves system parameters through a Redis hash named systemParameters that sits in front of the
 * database. Lookups by key try the hash first, database reads refill it, and updates evict the
 * changed key so the next lookup reloads it.
 */
package com.pelmevex.pay.service.impl;

import com.pelmevex.pay.dao.SystemParametersDAO;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.SystemParametersExample;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.RedisUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SystemParametersServiceImpl implements SystemParametersService{

    private final SystemParametersDAO systemParametersDAO;

    @Autowired
    public SystemParametersServiceImpl(SystemParametersDAO systemParametersDAO) {
        this.systemParametersDAO = systemParametersDAO;
    }

    @Override
    public List<SystemParameters> selectByExample(SystemParametersExample example) {
        List<SystemParameters> result = systemParametersDAO.selectByExampleWithBLOBs(example);
        for (SystemParameters parameters : result) {
            // Every row returned by any query is written into the hash under its key, so listing
            // parameters also warms the cache.
            RedisUtil.hset("systemParameters", parameters.getKey(), parameters);
        }
        return result;
    }

    @Override
    public SystemParameters selectByKey(String key) {
        // Cache first; a null here sends the lookup to the database.
        SystemParameters result = (SystemParameters) RedisUtil.hget("systemParameters", key);
        if(result==null){
            SystemParametersExample example = new SystemParametersExample();
            example.createCriteria().andKeyEqualTo(key);
            List<SystemParameters> list = selectByExample(example);
            if(list.size()>0){
                RedisUtil.hset("systemParameters", key, list.get(0));
                result = list.get(0);
            }
        }
        if(result==null){
            // A key found in neither place throws SYSPNOT_FIND, so this method never returns null
            // and callers such as the recharge flow call getValue directly.
            throw new BusinessException(ErrorInfo.SYSPNOT_FIND);
        }
        return result;
    }

    @Override
    public void updateByKey(SystemParameters systemParameters) {
        SystemParametersExample example = new SystemParametersExample();
        example.createCriteria().andKeyEqualTo(systemParameters.getKey());
        int result = systemParametersDAO.updateByExampleSelective(systemParameters, example);
        if(result!=1){throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);}
        // Eviction happens only after exactly one row was updated, so a failed update leaves the
        // cached value in place; otherwise the next selectByKey reloads from the database.
        RedisUtil.hdel("systemParameters", systemParameters.getKey());
    }

}
