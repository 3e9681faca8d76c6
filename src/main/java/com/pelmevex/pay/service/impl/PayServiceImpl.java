/*
 * Starts payments with Alipay and WeChat Pay for one collection account. Each core method first
 * checks the amount against the account's per-transaction minimum and maximum and its daily limit.
 * It then builds a gateway request whose notify URL is the "domain" system parameter plus a path
 * suffix, and turns the gateway's answer into a JSONObject. The recharge-order and trade-order
 * overloads pick the order id, amount, subject, notify suffix and return URL, and hand off to the
 * core method of the same name. Alipay face-to-face orders are signed with the platform's app keys
 * and carry the account's app_auth_token, Alipay H5 orders are signed with the account's own keys,
 * and WeChat orders use the shared WxPayService unless the account has its own app id.
 */
package com.pelmevex.pay.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePayModel;
import com.alipay.api.domain.ExtendParams;
import com.alipay.api.request.AlipayTradeCreateRequest;
import com.alipay.api.request.AlipayTradeWapPayRequest;
import com.alipay.api.response.AlipayTradeCreateResponse;
import com.alipay.api.response.AlipayTradeWapPayResponse;
import com.github.binarywang.wxpay.bean.order.WxPayMpOrderResult;
import com.github.binarywang.wxpay.bean.order.WxPayMwebOrderResult;
import com.github.binarywang.wxpay.bean.order.WxPayNativeOrderResult;
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.properties.WxPayProperties;
import com.pelmevex.pay.service.PayService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.IpUtil;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支付接口
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class PayServiceImpl implements PayService {

    private static final Logger log = LoggerFactory.getLogger(PayServiceImpl.class);

    private final AliPayProperties aliPayProperties;

    private final WxPayProperties wxPayProperties;

    /**
     * Spring injects a proxy to the current HTTP request here; it is read only when a WeChat order
     * is given no ip, to take the client's address instead.
     */
    private final HttpServletRequest request;

    private final WxPayService wxPayService;

    /**
     * Supplies the "domain", "cmsDomain" and "oAuth2Domain" values that the notify, return and
     * redirect URLs here are built from.
     */
    private final SystemParametersService systemParametersService;

    @Autowired
    public PayServiceImpl(AliPayProperties aliPayProperties, WxPayProperties wxPayProperties,
                          HttpServletRequest request, WxPayService wxPayService, SystemParametersService systemParametersService) {
        this.aliPayProperties = aliPayProperties;
        this.wxPayProperties = wxPayProperties;
        this.request = request;
        this.wxPayService = wxPayService;
        this.systemParametersService = systemParametersService;
    }

    @Override
    public JSONObject alipayQrInit(VAccountWithBLOBs account, String orderId, String userId,
                                   BigDecimal amount, String body, String notifyUrlSuffix, String returnUrl) throws AlipayApiException {
        // Face-to-face orders are placed on behalf of the account through its app_auth_token, so
        // an account without one is rejected before any limit check.
        if (StringUtil.isEmpty(account.getSuperAppAuthToken())) {
            throw new BusinessException(ErrorInfo.ACCOUNT_TOKEN_REQUIRED);
        }

        // The amount must be at least perMin; perMin itself passes, because only a strictly
        // smaller amount fails.
        if (amount.compareTo(account.getPerMin()) < 0) {
            throw new BusinessException("单笔交易最低" + account.getPerMin() + "元");
        }

        // A perMax of zero or less means there is no upper cap; otherwise an amount above it
        // fails, e.g. perMax 500 rejects 500.01 but accepts 500.
        if (account.getPerMax().compareTo(new BigDecimal(0)) > 0 && amount.compareTo(account.getPerMax()) > 0) {
            throw new BusinessException("单笔交易最高" + account.getPerMax() + "元");
        }

        // A positive dayLimit caps today's total including this order: with dayLimit 1000 and
        // dayStatistic 950, an amount of 60 is rejected (1010) but 50 passes (exactly 1000). A
        // dayLimit of zero or less turns the check off.
        if (account.getDayLimit().compareTo(new BigDecimal(0)) > 0
                && (account.getDayLimit().compareTo(account.getDayStatistic().add(amount)) < 0)) {
            throw new BusinessException(ErrorInfo.ACCOUNT_DAY_LIMIT);
        }

        // Signs with the platform's app id and private key from AliPayProperties and checks
        // answers with the Alipay public key, using RSA2 over JSON in UTF-8; a new client is built
        // on each call.
        DefaultAlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do",
                aliPayProperties.getAppId(), aliPayProperties.getMerchantPrivateKey(), "json", "utf-8",
                aliPayProperties.getAlipayPublicKey(), "RSA2");

        //创建API对应的request客户端
        AlipayTradeCreateRequest request = new AlipayTradeCreateRequest();
        // The notify URL is the "domain" value plus the suffix chosen by the calling overload,
        // e.g. "/recharge/notify/alipay" for recharges.
        request.setNotifyUrl(systemParametersService.selectByKey("domain").getValue() + notifyUrlSuffix);
        // The app_auth_token makes the trade run for the authorising merchant rather than for the
        // platform app.
        request.putOtherTextParam("app_auth_token", account.getSuperAppAuthToken());

        AlipayTradePayModel model = new AlipayTradePayModel();
        model.setOutTradeNo(orderId);
        // userId is sent as the buyer id, so the trade is created for that Alipay user.
        model.setBuyerId(userId);
        model.setTotalAmount(amount.toString());
        model.setSubject(body);
        // Unpaid orders close after 90 minutes.
        model.setTimeoutExpress("90m");
        model.setStoreId(account.getSuperStoreId());

        ExtendParams extendParams = new ExtendParams();
        // sys_service_provider_id carries the platform pid, which marks the platform as service
        // provider for this trade.
        extendParams.setSysServiceProviderId(aliPayProperties.getPid());
        model.setExtendParams(extendParams);

        request.setBizModel(model);
        //通过alipayClient调用API，获得对应的response类
        AlipayTradeCreateResponse response = alipayClient.execute(request);
        //根据response中的结果继续业务逻辑处理
        if (response.isSuccess()) {
            JSONObject resultJson = new JSONObject();
            // The whole create response object is returned under payInfo, and the caller reads the
            // trade fields from it.
            resultJson.put("payInfo", response);
            return resultJson;
        } else {
            // A failed answer is logged in full, but the caller sees only API_ALIPAY_UNKNOWN.
            log.error(response.toString());
            throw new BusinessException(ErrorInfo.API_ALIPAY_UNKNOWN);
        }
    }

    /**
     * 支付宝当面付
     */
    @Override
    public JSONObject alipayQrInit(RechargeOrder order, VAccountWithBLOBs account, String userId) throws AlipayApiException {
        // Recharges use the fixed subject "余额充值", the recharge notify path and a return URL on the
        // "cmsDomain" recharge-order page.
        return alipayQrInit(account, order.getOrderId(), userId, order.getAmount(), "余额充值", "/recharge/notify/alipay",
                systemParametersService.selectByKey("cmsDomain").getValue() + "/#/recharge/order");
    }

    /**
     * 支付宝当面付
     */
    @Override
    public JSONObject alipayQrInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account, String userId) throws AlipayApiException {
        // Trade orders use the platform order id as out_trade_no, together with the order's own
        // subject and return URL.
        return alipayQrInit(account, order.getPlatformOrderId(), userId, order.getAmount(), order.getBody(), "/api/notify/alipay/trade", order.getReturnUrl());
    }

    /**
     * Runs the same limit checks as the face-to-face method but does not require an
     * app_auth_token, because the account signs with its own keys.
     */
    @Override
    public JSONObject alipayH5Init(VAccountWithBLOBs account, String orderId,
                                   BigDecimal amount, String body, String notifyUrlSuffix, String returnUrl) throws AlipayApiException {

        if (amount.compareTo(account.getPerMin()) < 0) {
            throw new BusinessException("单笔交易最低" + account.getPerMin() + "元");
        }

        if (account.getPerMax().compareTo(new BigDecimal(0)) > 0 && amount.compareTo(account.getPerMax()) > 0) {
            throw new BusinessException("单笔交易最高" + account.getPerMax() + "元");
        }

        if (account.getDayLimit().compareTo(new BigDecimal(0)) > 0
                && (account.getDayLimit().compareTo(account.getDayStatistic().add(amount)) < 0)) {
            throw new BusinessException(ErrorInfo.ACCOUNT_DAY_LIMIT);
        }

        // Uses the account's own app id, private key and Alipay public key rather than
        // AliPayProperties.
        DefaultAlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do",
                account.getSuperAppId(), account.getSuperMerchantPrivateKey(), "json", "utf-8",
                account.getSuperPublicKey(), "RSA2");

        //创建API对应的request客户端
        AlipayTradeWapPayRequest request = new AlipayTradeWapPayRequest();
        // Alipay sends the payer's browser to returnUrl after payment.
        request.setReturnUrl(returnUrl);
        request.setNotifyUrl(systemParametersService.selectByKey("domain").getValue() + notifyUrlSuffix);

        AlipayTradePayModel model = new AlipayTradePayModel();
        model.setOutTradeNo(orderId);
        model.setTotalAmount(amount.toString());
        model.setSubject(body);
        model.setTimeoutExpress("90m");
        model.setStoreId(account.getSuperStoreId());

        request.setBizModel(model);

        //通过alipayClient调用API，获得对应的response类
        AlipayTradeWapPayResponse response = alipayClient.pageExecute(request);
        //根据response中的结果继续业务逻辑处理
        if (response.isSuccess()) {
            JSONObject resultJson = new JSONObject();
            // The page form from pageExecute is stored under a key built from orderId, with a
            // lifetime of 60 * 90 = 5400, which is the same 90 minutes as the order timeout if
            // read as seconds.
            RedisUtil.set("alipay_h5_form_" + orderId, response.getBody(), 60 * 90L);
            resultJson.put("resultType", "url");
            // The caller gets a checkstand link on "domain" that carries the same orderId, not the
            // form itself.
            resultJson.put("result", systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/h5?orderId=" + orderId);
            return resultJson;
        } else {
            log.error(response.toString());
            throw new BusinessException(ErrorInfo.API_ALIPAY_UNKNOWN);
        }
    }

    /**
     * Recharges return to the bare "cmsDomain" value, unlike the QR and WeChat recharges, which
     * add "/#/recharge/order".
     */
    @Override
    public JSONObject alipayH5Init(RechargeOrder order, VAccountWithBLOBs account) throws AlipayApiException {
        String returnUrl = systemParametersService.selectByKey("cmsDomain").getValue();
        return alipayH5Init(account, order.getOrderId(), order.getAmount(), "余额充值", "/recharge/notify/alipay", returnUrl);
    }

    @Override
    public JSONObject alipayH5Init(VTradeOrderWithBLOBs order, VAccountWithBLOBs account) throws AlipayApiException {
        return alipayH5Init(account, order.getPlatformOrderId(), order.getAmount(), order.getBody(), "/api/notify/alipay/trade", order.getReturnUrl());
    }

    /**
     * 微信支付
     */
    @Override
    public JSONObject wxpayInit(VAccountWithBLOBs account, String orderId, BigDecimal amount,
                                String body, String notifyUrlSuffix, String returnUrl, String openId, String ip) {

        if (amount.compareTo(account.getPerMin()) < 0) {
            throw new BusinessException("单笔交易最低" + account.getPerMin() + "元");
        }

        if (account.getPerMax().compareTo(new BigDecimal(0)) > 0 && amount.compareTo(account.getPerMax()) > 0) {
            throw new BusinessException("单笔交易最高" + account.getPerMax() + "元");
        }

        if (account.getDayLimit().compareTo(new BigDecimal(0)) > 0
                && (account.getDayLimit().compareTo(account.getDayStatistic().add(amount)) < 0)) {
            throw new BusinessException(ErrorInfo.ACCOUNT_DAY_LIMIT);
        }

        // The defaults take the app id and mchId from WxPayProperties and add the account's
        // sub-merchant id, so the order is placed as service provider for that sub-merchant.
        String appId = wxPayProperties.getAppId();
        String mchId = wxPayProperties.getMchId();
        String subMchId = account.getSuperSubMchId();

        // An account with its own app id pays under its own appid and mchId, signed with its own
        // key (superPublicKey, the key its notifications are checked with), and the sub-merchant
        // id is cleared.
        WxPayService payService = wxPayService;
        if (StringUtil.isNotEmpty(account.getSuperAppId())) {
            //可以是服务商 可以直联商户
            appId = account.getSuperAppId();
            mchId = account.getSuperMchId();
            subMchId = null;
            WxPayConfig payConfig = new WxPayConfig();
            payConfig.setAppId(appId);
            payConfig.setMchId(mchId);
            payConfig.setMchKey(account.getSuperPublicKey());
            // A fresh WxPayServiceImpl is built on each such call, so the shared wxPayService
            // keeps its platform config.
            payService = new WxPayServiceImpl();
            payService.setConfig(payConfig);
        }

        WxPayUnifiedOrderRequest wxPayUnifiedOrderRequest = new WxPayUnifiedOrderRequest();
        wxPayUnifiedOrderRequest.setAppid(appId);
        wxPayUnifiedOrderRequest.setMchId(mchId);
        wxPayUnifiedOrderRequest.setSubMchId(subMchId);
        wxPayUnifiedOrderRequest.setBody(body);
        wxPayUnifiedOrderRequest.setOutTradeNo(orderId);
        // total_fee is in fen: the amount is multiplied by 100 and intValue drops any fraction,
        // e.g. 12.345 yuan becomes 1234.
        wxPayUnifiedOrderRequest.setTotalFee(amount.multiply(new BigDecimal(100)).intValue());
        // Falls back to the client address of the current HTTP request when no ip is given; the
        // recharge overload always passes null here.
        wxPayUnifiedOrderRequest.setSpbillCreateIp(StringUtil.isEmpty(ip) ? IpUtil.getIpAddr(request) : ip);
        wxPayUnifiedOrderRequest.setNotifyUrl(systemParametersService.selectByKey("domain").getValue() + notifyUrlSuffix);

        // wx_js and wx_jsqr both create JSAPI orders, which need the payer's openId.
        if ("wx_js".equals(account.getChannelKey()) || "wx_jsqr".equals(account.getChannelKey())) {
            //微信JSAPI
            wxPayUnifiedOrderRequest.setTradeType("JSAPI");
            wxPayUnifiedOrderRequest.setOpenid(openId);

            try {
                // createOrder returns a result type that matches the trade type, so a JSAPI order
                // is cast to the MP result that holds the signed fields for the in-page payment
                // call.
                WxPayMpOrderResult wxPayMpOrderResult = (WxPayMpOrderResult) payService.createOrder(wxPayUnifiedOrderRequest);
                JSONObject resultJson = new JSONObject();
                resultJson.put("result", wxPayMpOrderResult);
                return resultJson;
            } catch (WxPayException e) {
                throw new BusinessException(ErrorInfo.API_WX_PAY_ERROR, e);
            }
        } else if ("wx_qr".equals(account.getChannelKey())) {
            //微信扫码
            wxPayUnifiedOrderRequest.setTradeType("NATIVE");
            // NATIVE orders need a product id, and the order id is reused for it.
            wxPayUnifiedOrderRequest.setProductId(orderId);

            try {
                WxPayNativeOrderResult wxPayNativeOrderResult = (WxPayNativeOrderResult) payService.createOrder(wxPayUnifiedOrderRequest);
                JSONObject resultJson = new JSONObject();
                resultJson.put("resultType", "qrcode");
                // The code_url is returned for the caller to render as a QR code.
                resultJson.put("result", wxPayNativeOrderResult.getCodeUrl());
                return resultJson;
            } catch (WxPayException e) {
                throw new BusinessException(ErrorInfo.API_WX_PAY_ERROR, e);
            }
        } else if ("wx_h5".equals(account.getChannelKey())) {
            //微信H5支付
            wxPayUnifiedOrderRequest.setTradeType("MWEB");

            try {
                WxPayMwebOrderResult wxPayMwebOrderResult = (WxPayMwebOrderResult) payService.createOrder(wxPayUnifiedOrderRequest);
                JSONObject resultJson = new JSONObject();
                resultJson.put("resultType", "url");
                // redirect_url sends the payer to the "oAuth2Domain" checkstand redirect page,
                // which gets returnUrl in its url parameter. returnUrl is encoded once for that
                // parameter, and the whole redirect URL is then encoded again as the value of
                // redirect_url.
                resultJson.put("result", wxPayMwebOrderResult.getMwebUrl() + "&redirect_url="
                        + URIUtil.encodeURIComponent(systemParametersService.selectByKey("oAuth2Domain").getValue()
                        + "/checkstand/redirect?url="
                        + URIUtil.encodeURIComponent(returnUrl)));
                return resultJson;
            } catch (WxPayException e) {
                throw new BusinessException(ErrorInfo.API_WX_PAY_ERROR, e);
            }
        }
        // Any other channel key places no order and gets a null result.
        return null;
    }

    @Override
    public JSONObject wxpayInit(RechargeOrder order, VAccountWithBLOBs account) {
        // Recharges pass no openId and no ip.
        return wxpayInit(account, order.getOrderId(), order.getAmount(), "余额充值", "/recharge/notify/wx",
                systemParametersService.selectByKey("cmsDomain").getValue() + "/#/recharge/order", null, null);
    }

    @Override
    public JSONObject wxpayInit(VTradeOrderWithBLOBs order, VAccountWithBLOBs account) {
        // Trade orders pass the order's recorded ip but no openId.
        return wxpayInit(account, order.getPlatformOrderId(), order.getAmount(), order.getBody(),
                "/api/notify/wxpay/trade", order.getReturnUrl(), null, order.getIp());
    }
}
