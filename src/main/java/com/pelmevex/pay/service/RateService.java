/*
 * Declares reads of per-merchant, per-channel rates through the VRate view, and a set method that
 * writes a Rate record.
 */
package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.Rate;
import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.mybatis.VRateExample;

import java.util.List;

public interface RateService {

    List<VRate> selectByExample(VRateExample example);

    long countByExample(VRateExample example);

    List<VRate> selectByMerchantId(int merchantId);

    VRate selectByMerchantIdAndChannelId(int merchantId, int channelId);

    void set(Rate rate);
}
