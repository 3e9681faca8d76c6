/*
 * Builds the WeChat Pay and WeChat official-account service beans from one WxPayProperties object.
 * Both beans use the same app ID, and every property value is passed through StringUtil.trimToNull
 * before it is set on the library config objects.
 */
package com.pelmevex.pay.config;

import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.pelmevex.pay.properties.WxPayProperties;
import com.pelmevex.pay.utils.StringUtil;

import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WxConfiguration {

    private WxPayProperties properties;

    @Autowired
    public WxConfiguration(WxPayProperties properties) {
        this.properties = properties;
    }

    @Bean
    public WxPayService wxPayService(){
        // 配置微信支付参数
        WxPayConfig payConfig = new WxPayConfig();
        payConfig.setAppId(StringUtil.trimToNull(properties.getAppId()));
        payConfig.setMchId(StringUtil.trimToNull(properties.getMchId()));
        payConfig.setMchKey(StringUtil.trimToNull(properties.getMchKey()));
        payConfig.setKeyPath(StringUtil.trimToNull(properties.getKeyPath()));
        // 是否使用沙箱支付环境
        payConfig.setUseSandboxEnv(false);
        WxPayService wxPayService=new WxPayServiceImpl();
        wxPayService.setConfig(payConfig);
        return wxPayService;
    }

    @Bean
    public WxMpService wxMpService(){
        // The config is held in memory by this single service instance, so it is not shared
        // between application instances.
        WxMpInMemoryConfigStorage config = new WxMpInMemoryConfigStorage();
        config.setAppId(StringUtil.trimToNull(this.properties.getAppId()));
        // The official-account API takes the app secret, while the payment bean above signs
        // requests with the merchant key instead.
        config.setSecret(StringUtil.trimToNull(this.properties.getAppSecret()));
        WxMpServiceImpl wxService = new WxMpServiceImpl();
        wxService.setWxMpConfigStorage(config);
        return wxService;
    }
}
