/*
 * Serves the public payment API: merchants place and query orders, and Alipay and WeChat Pay post
 * payment results back. Placing an order checks the merchant's MD5 signature, filters the
 * merchant's payment accounts by channel, status and amount limits, and rotates away from the
 * account last used, which is kept in a Redis hash keyed by merchant id. It then splits the fee
 * between agent, cost and platform, has TradeService create the order, and reshapes the result for
 * the channel. The two notify handlers verify the callback, store the upstream order id, and mark
 * the order paid through TradeService.processPay only when status and amount match.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.github.binarywang.wxpay.bean.notify.WxPayNotifyResponse;
import com.github.binarywang.wxpay.bean.notify.WxPayOrderNotifyResult;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.pelmevex.pay.constant.DigitConstant;
import com.pelmevex.pay.enums.AccountStatus;
import com.pelmevex.pay.enums.ChannelStatus;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.model.request.TradeOrderInsertRequest;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.RateService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.utils.EncryptUtil;
import com.pelmevex.pay.utils.HttpUtil;
import com.pelmevex.pay.utils.IpUtil;
import com.pelmevex.pay.utils.QrCodeUtil;
import com.pelmevex.pay.utils.RandomUtil;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;
import com.pelmevex.pay.utils.XmlUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotBlank;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@Validated
public class ApiController {
    private final static Logger log = LoggerFactory.getLogger(ApiController.class);

    private final RateService rateService;

    private final MerchantService merchantService;

    private final AccountService accountService;

    private final TradeService tradeService;

    private final WxPayService wxPayService;

    private final HttpServletRequest request;

    private final AliPayProperties aliPayProperties;

    private final SystemParametersService systemParametersService;

    @Autowired
    public ApiController(RateService rateService, MerchantService merchantService, AccountService accountService, TradeService tradeService, WxPayService wxPayService, HttpServletRequest request, AliPayProperties aliPayProperties, SystemParametersService systemParametersService) {
        this.rateService = rateService;
        this.merchantService = merchantService;
        this.accountService = accountService;
        this.tradeService = tradeService;
        this.wxPayService = wxPayService;
        this.request = request;
        this.aliPayProperties = aliPayProperties;
        this.systemParametersService = systemParametersService;
    }

    /**
     * The amount arrives as a string in cents. It is compared with limits scaled by 100 and stored
     * divided by 100, so "1050" becomes an order amount of 10.50.
     */
    @PostMapping("/order/init")
    public Response insertOrder(@Validated TradeOrderInsertRequest tradeOrderInsertRequest) throws AlipayApiException {
        log.info("===============统一下单===============");
        log.info("入参：{}", tradeOrderInsertRequest);
        String accountId = tradeOrderInsertRequest.getAccountId();
        String amount = tradeOrderInsertRequest.getAmount();
        String body = tradeOrderInsertRequest.getBody();
        String merchantId = tradeOrderInsertRequest.getMerchantId();
        String mOrderId = tradeOrderInsertRequest.getMOrderId();
        String notifyUrl = tradeOrderInsertRequest.getNotifyUrl();
        String returnUrl = tradeOrderInsertRequest.getReturnUrl();
        String payType = tradeOrderInsertRequest.getPayType();
        String sign = tradeOrderInsertRequest.getSign();
        // wx_h5 needs the payer's IP sent explicitly; other pay types fall back to the request's
        // address when the order is built.
        if (payType.equals("wx_h5") && StringUtil.isEmpty(tradeOrderInsertRequest.getIp())) {
            throw new BusinessException("缺少参数：ip");
        }
        VMerchant merchant = merchantService.selectById(Integer.valueOf(merchantId));
        if (merchant == null) {
            throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
        }
        // Fields go in a fixed alphabetical order with the signType and version constants, then
        // the merchant key is appended with no separator; returnUrl, accountId and ip are not
        // covered by the signature.
        String signTemp = "amount=" + amount + "&body=" + body + "&mOrderId=" + mOrderId + "&merchantId=" + merchantId + "&notifyUrl=" + notifyUrl + "&payType=" + payType + "&signType=MD5&version=1.0" + merchant.getKey();
        String serviceSign = EncryptUtil.encodeMD5(signTemp).toUpperCase();
        VAccountExample accountExample = new VAccountExample();
        log.info("服务端签名：{}", serviceSign);
        // The signature is checked before the ban status, so a banned merchant with a wrong
        // signature gets the signature error.
        if (!sign.equals(serviceSign)) {
            throw new BusinessException(ErrorInfo.ORDER_SIGN_ERROR);
        }
        // Status 1 marks a banned merchant.
        if (merchant.getStatus() == 1) {
            throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
        }
        VAccountExample.Criteria criteria = accountExample.createCriteria();
        // Candidates are only this merchant's accounts on the requested channel with both channel
        // and account usable; a given accountId narrows this to that one account.
        criteria.andMerchantIdEqualTo(Integer.valueOf(merchantId))
                .andChannelKeyEqualTo(payType)
                .andChannelStatusEqualTo(ChannelStatus.USABLE.getValue())
                .andStatusEqualTo(AccountStatus.USABLE.getValue());
        if (StringUtil.isNotEmpty(accountId)) {
            criteria.andIdEqualTo(Integer.valueOf(accountId));
        }
        List<VAccountWithBLOBs> accounts = accountService.selectByExample(accountExample);
        ArrayList<VAccountWithBLOBs> usableAccounts = new ArrayList<>();
        for (VAccountWithBLOBs account : accounts) {
            // A negative limit disables that check. Limits are scaled by 100 to compare with the
            // amount in cents: with dayLimit 500, dayStatistic 495 and amount 600, 50000 < 49500 +
            // 600, so the account is skipped.
            if ((account.getDayLimit().compareTo(new BigDecimal(0)) >= 0 && account.getDayLimit().multiply(new BigDecimal(100)).compareTo(account.getDayStatistic().multiply(new BigDecimal(100)).add(new BigDecimal(amount))) < 0) ||
                    (account.getPerMax().compareTo(new BigDecimal(0)) >= 0 && account.getPerMax().multiply(new BigDecimal(100)).compareTo(new BigDecimal(amount)) < 0) ||
                    (account.getPerMin().compareTo(new BigDecimal(0)) >= 0 && account.getPerMin().multiply(new BigDecimal(100)).compareTo(new BigDecimal(amount)) > 0)) {
                continue;
            }
            usableAccounts.add(account);
        }
        if (usableAccounts.size() == 0) {
            log.error("无可用收款账号:{}", tradeOrderInsertRequest);
            throw new BusinessException(ErrorInfo.ACCOUNT_UNUSABLE);
        }
        // With several candidates, the one last used for this merchant is dropped, then the one
        // with the highest day total, and the pick is random among the rest: for A (100), B (50),
        // C (10) with B last used, A is dropped too and C is chosen.
        if (usableAccounts.size() > 1) {
            for (VAccountWithBLOBs account : usableAccounts) {
                VAccountWithBLOBs lastUsedAccount = (VAccountWithBLOBs) RedisUtil.hget("lastUsedAccount", merchantId);
                if (lastUsedAccount != null && lastUsedAccount.getId().equals(account.getId())) {
                    // The loop stops right after removing, so the for-each iterator never advances
                    // over the changed list.
                    usableAccounts.remove(account);
                    break;
                }
            }
            if (usableAccounts.size() > 1) {
                usableAccounts.sort((o1, o2) -> o2.getDayStatistic().compareTo(o1.getDayStatistic()));
                usableAccounts.remove(0);
            }
        }
        VAccountWithBLOBs account = usableAccounts.get(RandomUtil.getPositiveInteger(usableAccounts.size()));
        log.info("收款账号：{}", account);
        // This is recorded before the fee checks and order creation, so the next request rotates
        // away from this account even if one of them throws below.
        RedisUtil.hset("lastUsedAccount", merchantId, account);
        VRate merchantRate = rateService.selectByMerchantIdAndChannelId(merchant.getId(), account.getChannelId());
        // Without an enabled rate for this merchant and channel, no order is created and
        // RATE_MERCHANT_UNOPEN is thrown at the end.
        if (merchantRate != null && merchantRate.getStatus() != 0) {
            // Rates are scaled by one million: amount 10000 at merchant rate 6000 gives a charge
            // of 10000 × 6000 × 0.000001 = 60.00, rounded to two places half-down.
            BigDecimal ratio = new BigDecimal(0.000001d);
            BigDecimal charge = new BigDecimal(amount).multiply(new BigDecimal(merchantRate.getRate())).multiply(ratio).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
            BigDecimal costCharge = new BigDecimal(amount).multiply(new BigDecimal(account.getRate())).multiply(ratio).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
            BigDecimal agentCharge = new BigDecimal(0);
            // With an agent, the agent must also have the channel enabled, and it earns the gap
            // between the merchant and agent rates: merchant 6000 and agent 5000 on 10000 give
            // 10.00.
            if (merchant.getAgentId() != null) {
                VRate agentRate = rateService.selectByMerchantIdAndChannelId(merchant.getAgentId(), account.getChannelId());
                if (agentRate == null || agentRate.getStatus() == 0) {
                    throw new BusinessException(ErrorInfo.RATE_AGENT_UNOPEN);
                }
                agentCharge = new BigDecimal(merchantRate.getRate()).subtract(new BigDecimal(agentRate.getRate())).multiply(ratio).multiply(new BigDecimal(amount)).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
            }
            // A negative charge sets both the charge and the agent's share to zero.
            if (charge.compareTo(new BigDecimal(0)) < 0) {
                agentCharge = charge = new BigDecimal(0);
            }
            // The platform keeps what is left after the agent's and the cost shares, floored at
            // zero: 60.00 − 10.00 − 30.00 = 20.00.
            BigDecimal platformCharge = charge.subtract(agentCharge).subtract(costCharge).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
            if (platformCharge.compareTo(new BigDecimal(0)) < 0) {
                platformCharge = new BigDecimal(0);
            }
            // The merchant's balance must cover the whole charge before an order is made.
            if (merchant.getBalance().compareTo(charge) < 0) {
                throw new BusinessException(ErrorInfo.MERCHANT_BALANCE_LIMIT);
            }
            TradeOrder order = TradeOrder.builder()
                    .accountId(account.getId())
                    .amount(new BigDecimal(amount).divide(new BigDecimal(100), DigitConstant.TWO, RoundingMode.HALF_DOWN))
                    .body(body)
                    .merchantId(merchant.getId())
                    .merchantOrderId(mOrderId)
                    .platformOrderId(StringUtil.getOrderId(merchant.getId()))
                    .notifyUrl(notifyUrl)
                    .returnUrl(returnUrl)
                    .createTime(new Date())
                    .rate(merchantRate.getRate())
                    .charge(charge)
                    .agentCharge(agentCharge)
                    .costCharge(costCharge)
                    .platformCharge(platformCharge)
                    .ip(StringUtil.isEmpty(tradeOrderInsertRequest.getIp()) ? IpUtil.getIpAddr(request) : tradeOrderInsertRequest.getIp()).build();
            log.info("生成订单：{}", order);
            // TradeService creates the order and returns a JSON whose "result" field the branches
            // below rewrite by channel; any other channel key returns it unchanged.
            JSONObject resultJson = tradeService.insertSelective(order, account);
            // With useCodePage "1", the raw payment URL is wrapped into the checkstand page on the
            // "domain" parameter, with returnUrl and targetUrl URL-encoded. Otherwise the URL is
            // turned into a QR code and resultType is set to qrcode.
            if (account.getChannelKey().equals("alipay_qr")) {
                if (tradeOrderInsertRequest.getUseCodePage() != null && "1".equals(tradeOrderInsertRequest.getUseCodePage())) {
                    String targetUrl = resultJson.getString("result");
                    String result = systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/f2f?type=trade&orderId=" + order.getMerchantOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
                    resultJson.put("result", result);
                } else {
                    resultJson.put("resultType", "qrcode");
                    resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
                }
            } else if (account.getChannelKey().equals("alipay_h5")) {
                String targetUrl = resultJson.getString("result");
                String result = systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/f2f?type=trade&orderId=" + order.getMerchantOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
                resultJson.put("result", result);
            } else if (account.getChannelKey().equals("wx_jsqr") || account.getChannelKey().equals("wx_qr")) {
                if (tradeOrderInsertRequest.getUseCodePage() != null && "1".equals(tradeOrderInsertRequest.getUseCodePage())) {
                    String targetUrl = resultJson.getString("result");
                    String result = systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/wx/jsapi?type=trade&orderId=" + order.getMerchantOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
                    resultJson.put("result", result);
                } else {
                    resultJson.put("resultType", "qrcode");
                    resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
                }
            }
            // Both order ids and the chosen account are returned, so the merchant can match later
            // queries against them.
            resultJson.put("mOrderId", order.getMerchantOrderId());
            resultJson.put("pOrderId", order.getPlatformOrderId());
            resultJson.put("accountId", order.getAccountId());
            log.info("===============统一下单===============\r\n");
            return ResponseUtil.success(resultJson);
        }
        throw new BusinessException(ErrorInfo.RATE_MERCHANT_UNOPEN);
    }

    /**
     * Alipay expects the plain text "success"; any failure, including an unknown order or a thrown
     * exception, answers "error".
     */
    @PostMapping("/notify/alipay/trade")
    public String alipayNotify() {
        log.info("===============支付宝支付结果===============");
        try {
            Map<String, String> params = HttpUtil.getRequestParams(request);
            log.info("通知详情：{}", params);
            String outTradeNo = params.get("out_trade_no");
            VTradeOrderWithBLOBs order = tradeService.selectByPlatformOrderId(outTradeNo);
            if (order == null) {
                throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
            }
            log.info("订单详情：{}", order);
            boolean flag;
            // Orders on alipay_h5_native are verified with the receiving account's own public key
            // and all others with the platform-wide Alipay key, in both cases as RSA2 over the
            // form parameters.
            if (order.getChannelKey().equals("alipay_h5_native")) {
                VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
                flag = AlipaySignature.rsaCheckV1(params, account.getSuperPublicKey(), "utf-8", "RSA2");
            } else {
                flag = AlipaySignature.rsaCheckV1(params, aliPayProperties.getAlipayPublicKey(), "utf-8", "RSA2");
            }
            log.info("验签结果：{}", flag);
            if (!flag) {
                return "error";
            }
            // The upstream trade number and the buyer login are stored for every verified
            // notification, even one that does not mark the order paid.
            String tradeNo = params.get("trade_no");
            String buyerLogonId = params.get("buyer_logon_id");
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .superiorOrderId(tradeNo)
                    .buyerLogonId(buyerLogonId)
                    .build();
            tradeService.updateByIdSelective(record);
            // total_amount is in yuan and compareTo ignores scale, so "10.0" matches a stored
            // 10.00.
            String tradeStatus = params.get("trade_status");
            // 金额与订单不符的通知不改变订单
            if (("TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus))
                    && order.getAmount().compareTo(new BigDecimal(params.get("total_amount"))) == 0) {
                tradeService.processPay(outTradeNo, PayStatus.SUCCESS.getValue());
            }
            return "success";
        } catch (Exception e) {
            log.error("支付宝回调结果异常,异常原因：{}", e.getMessage(), e);
            return "error";
        } finally {
            log.info("===============支付宝支付结果===============\r\n");
        }
    }

    /**
     * The body is read raw once because it is needed both to find the order and for the full parse
     * below; replies use WeChat's XML success or fail format.
     */
    @PostMapping("/notify/wxpay/trade")
    public String wxpayNotify() {
        log.info("===============微信支付结果===============");
        try {
            String xmlResult = IOUtils.toString(request.getInputStream(), request.getCharacterEncoding());
            JSONObject tempResult = XmlUtil.parseXMLToMap(xmlResult);
            String outTradeNo = tempResult.getString("out_trade_no");
            VTradeOrderWithBLOBs order = tradeService.selectByPlatformOrderId(outTradeNo);
            if (order == null) {
                throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
            }
            log.info("订单详情：{}", order);
            WxPayService payService = wxPayService;
            // Orders whose account has its own app id get a one-off service configured from that
            // account, with the mch key taken from its superPublicKey; other orders use the shared
            // service.
            if (StringUtil.isNotEmpty(order.getAccountSuperAppId())) {
                WxPayConfig payConfig = new WxPayConfig();
                payConfig.setAppId(order.getAccountSuperAppId());
                payConfig.setMchId(order.getAccountSuperMchId());
                payConfig.setMchKey(order.getAccountSuperPublicKey());
                payService = new WxPayServiceImpl();
                payService.setConfig(payConfig);
            }
            WxPayOrderNotifyResult result = payService.parseOrderNotifyResult(xmlResult);
            log.info("通知详情：{}", result);
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .superiorOrderId(result.getTransactionId())
                    .build();
            // The transaction id is saved whatever the result. total_fee is in fen, so an order of
            // 10.00 must report 1000 to be marked paid.
            tradeService.updateByIdSelective(record);
            // 支付失败或金额与订单不符的通知不改变订单
            if ("SUCCESS".equals(result.getResultCode())
                    && result.getTotalFee().equals(order.getAmount().multiply(new BigDecimal(100)).intValue())) {
                tradeService.processPay(outTradeNo, PayStatus.SUCCESS.getValue());
            }
            return WxPayNotifyResponse.success("SUCCESS");
        } catch (Exception e) {
            // Any exception, including a parse failure, replies with fail and the exception
            // message.
            log.error("微信回调结果异常,异常原因：{}", e.getMessage(), e);
            return WxPayNotifyResponse.fail(e.getMessage());
        } finally {
            log.info("===============微信支付结果===============\r\n");
        }
    }

    /**
     * orderId is the merchant's own order id, not the platform's.
     */
    @PostMapping("/order/query")
    public Response query(@NotBlank(message = "订单号不能为空") String orderId, @NotBlank(message = "商户号不能为空") String merchantId,
                          @NotBlank(message = "签名不能为空") String sign) {
        VMerchant merchant = merchantService.selectById(Integer.valueOf(merchantId));
        if (merchant == null) {
            throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
        }
        // 签名同下单：参数按名排序拼接后加商户秘钥，MD5 大写
        if (!sign.equals(EncryptUtil.encodeMD5("merchantId=" + merchantId + "&orderId=" + orderId + merchant.getKey()).toUpperCase())) {
            throw new BusinessException(ErrorInfo.ORDER_SIGN_ERROR);
        }
        VTradeOrderWithBLOBs order = tradeService.selectByMerchantOrderId(orderId);
        // An order that belongs to another merchant gets the same answer as a missing one.
        if (order == null || !order.getMerchantId().equals(merchant.getId())) {
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
        }
        JSONObject data = new JSONObject();
        data.put("mOrderId", order.getMerchantOrderId());
        data.put("pOrderId", order.getPlatformOrderId());
        // The amount goes back in cents as an int: 10.50 becomes 1050.
        data.put("amount", order.getAmount().multiply(new BigDecimal(100)).intValue());
        data.put("createTime", order.getCreateTime());
        data.put("payStatus", order.getPayStatus());
        data.put("payTime", order.getSuperNotifyTime());
        data.put("notifyStatus", order.getNotifyStatus());
        data.put("notifyTime", order.getPlatformNotifyTime());
        return ResponseUtil.success(data);
    }

    /**
     * Returns a fixed success message and reads no parameters.
     */
    @GetMapping("/alipay/auth/redirect")
    public Response authRedirect() {
        return ResponseUtil.success("授权成功");
    }
}
