/*
 * Declares reads of system parameters by example or by string key, and an update that matches on
 * the key of the given record.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.SystemParametersExample;

import java.util.List;

public interface SystemParametersService {

    List<SystemParameters> selectByExample(SystemParametersExample example);

    SystemParameters selectByKey(String key);

    void updateByKey(SystemParameters record);
}
