/*
 * Serves the recharge endpoints: a logged-in merchant or agent lists recharge orders, picks a
 * usable payment account, creates an order and polls its status, while Alipay and WeChat Pay post
 * payment notifications back. The caller's VMerchant is read from the session attribute "account"
 * when listing and inserting orders. Orders are stored and marked paid through RechargeService,
 * accounts come from AccountService, and checkstand URLs come from system parameters. Both
 * callbacks find the order by out_trade_no, check the gateway data, store the gateway transaction
 * id as superOrderId, and call process(orderId, 1) only when the gateway reports success.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.github.binarywang.wxpay.bean.notify.WxPayNotifyResponse;
import com.github.binarywang.wxpay.bean.notify.WxPayOrderNotifyResult;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.AccountStatus;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VRechargeOrder;
import com.pelmevex.pay.model.mybatis.VRechargeOrderExample;
import com.pelmevex.pay.model.request.RechargeOrderInsertRequest;
import com.pelmevex.pay.model.request.RechargeOrderQueryRequest;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.RechargeService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.HttpUtil;
import com.pelmevex.pay.utils.QrCodeUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;
import com.pelmevex.pay.utils.XmlUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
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
@RequestMapping("/recharge")
@TokenListen
@Validated
public class RechargeController {

    private static final Logger log = LoggerFactory.getLogger(RechargeController.class);
    /**
     * getOrderList and insertOrder cast the "account" attribute to VMerchant and dereference it,
     * so a session without that attribute ends in a NullPointerException.
     */
    private final HttpSession session;
    private final RechargeService rechargeService;
    private final AccountService accountService;
    private final HttpServletRequest request;
    private final AliPayProperties aliPayProperties;
    private final SystemParametersService systemParametersService;
    private final WxPayService wxPayService;

    @Autowired
    public RechargeController(HttpSession session, RechargeService rechargeService, AccountService accountService, HttpServletRequest request, AliPayProperties aliPayProperties, SystemParametersService systemParametersService, WxPayService wxPayService) {
        this.session = session;
        this.rechargeService = rechargeService;
        this.accountService = accountService;
        this.request = request;
        this.aliPayProperties = aliPayProperties;
        this.systemParametersService = systemParametersService;
        this.wxPayService = wxPayService;
    }

    @GetMapping("/order/list/get")
    public Response getOrderList(RechargeOrderQueryRequest queryParam) {
        VRechargeOrderExample example = new VRechargeOrderExample();
        // Without paging, no limit or offset is set and every matching row is selected.
        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }
        String sortfield = queryParam.getSortfield();
        String sorttype = queryParam.getSorttype();
        StringBuilder clause = new StringBuilder();
        // only plain column names and ASC/DESC may go into the ORDER BY clause
        if (!StringUtil.isEmpty(sortfield) && !StringUtil.isEmpty(sorttype)
                && sortfield.matches("\\w+") && sorttype.matches("(?i)ASC|DESC")) {
            // For example, sortfield "amount" and sorttype "desc" give "amount desc,id DESC". A
            // sortfield such as "amount;x" fails the \w+ check and leaves only "id DESC", which is
            // always the last tie-breaker.
            clause.append(sortfield).append(" ").append(sorttype).append(",");
        }
        clause.append("id DESC");
        example.setOrderByClause(clause.toString());
        VRechargeOrderExample.Criteria criteria = example.createCriteria();
        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Agents are limited to orders carrying their agentId and merchants to orders carrying
        // their merchantId. Any other merchant type gets no owner filter and sees every order.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            criteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            criteria.andMerchantIdEqualTo(handler.getId());
        }
        // Wrapping the value in % makes this a substring match; a % or _ typed by the user also
        // acts as an SQL LIKE wildcard.
        if (!StringUtil.isEmpty(queryParam.getOrderId())) {
            criteria.andOrderIdLike("%" + queryParam.getOrderId() + "%");
        }
        if (!StringUtil.isEmpty(queryParam.getSuperOrderId())) {
            criteria.andSuperOrderIdLike("%" + queryParam.getSuperOrderId() + "%");
        }
        if (!StringUtil.isEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }
        if (queryParam.getChannelId() != null) {
            criteria.andChannelIdEqualTo(queryParam.getChannelId());
        }
        if (queryParam.getStatus() != null) {
            criteria.andStatusEqualTo(queryParam.getStatus());
        }
        // The list, count and amount sum all reuse the same example, so they apply the same
        // filters.
        List<VRechargeOrder> list = rechargeService.selectByExample(example);
        long count = rechargeService.countByExample(example);
        BigDecimal amount = rechargeService.sumAmountByExample(example);
        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("amount", amount);
        return ResponseUtil.success(dataJson);
    }

    @PostMapping("/order/success")
    @RoleListen
    public Response processOrder(@NotBlank(message = "订单号不能为空") String orderId) {
        rechargeService.process(orderId, 1);
        return ResponseUtil.success();
    }

    /**
     * The plain-text body "success" tells Alipay that the notification was accepted. Every other
     * outcome, including exceptions, returns "error".
     */
    @PostMapping(value = "/notify/alipay")
    @TokenListen(isListen = false)
    public String alipayNotify() {
        log.info("===============支付宝支付结果===============");
        try {
            Map<String, String> params = HttpUtil.getRequestParams(request);
            log.info("通知详情：{}", params);
            String outTradeNo = params.get("out_trade_no");
            // The order has to be loaded before verifying, because its channel decides which
            // public key checks the signature.
            VRechargeOrder order = rechargeService.selectByOrderId(outTradeNo);
            if (order == null) {
                throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
            }
            log.info("订单详情：{}", order);
            // 验证签名
            boolean flag;
            // Orders on channel "alipay_h5_native" are verified with their account's
            // superPublicKey. All other orders use the platform-wide Alipay key from
            // AliPayProperties, in both cases as RSA2 over utf-8.
            if (order.getChannelKey().equals("alipay_h5_native")) {
                VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
                flag = AlipaySignature.rsaCheckV1(params, account.getSuperPublicKey(), "utf-8", "RSA2");
            } else {
                flag = AlipaySignature.rsaCheckV1(params, aliPayProperties.getAlipayPublicKey(), "utf-8", "RSA2");
            }
            log.info("验签结果：{}", flag);
            // A failed signature returns before anything is written to the order.
            if (!flag) {
                return "error";
            }
            String tradeNo = params.get("trade_no");
            // trade_no is saved as superOrderId whatever the trade status, so a notification for
            // an unpaid trade still records the gateway id.
            RechargeOrder record = RechargeOrder.builder().id(order.getId()).superOrderId(tradeNo).build();
            rechargeService.updateByIdSelective(record);
            String tradeStatus = params.get("trade_status");
            // Only TRADE_SUCCESS or TRADE_FINISHED marks the order paid. Other statuses are still
            // answered "success" but leave the order status unchanged.
            if ("TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus)) {
                rechargeService.process(outTradeNo, 1);
            }
            return "success";
        } catch (Exception e) {
            log.error("支付宝回调结果异常,异常原因：{}", e.getMessage(), e);
            return "error";
        } finally {
            log.info("===============支付宝支付结果===============\r\n");
        }
    }

    @PostMapping(value = "/notify/wx")
    @TokenListen(isListen = false)
    public String wxpayNotify() {
        log.info("===============微信支付结果===============");
        try {
            // The raw XML body is read with the request's declared encoding. It is parsed once
            // into a map only to get out_trade_no, because the payment configuration depends on
            // the order's account.
            String xmlResult = IOUtils.toString(request.getInputStream(), request.getCharacterEncoding());
            JSONObject tempResult = XmlUtil.parseXMLToMap(xmlResult);
            String outTradeNo = tempResult.getString("out_trade_no");
            VRechargeOrder order = rechargeService.selectByOrderId(outTradeNo);
            if (order == null) {
                throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
            }
            log.info("订单详情：{}", order);
            VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
            WxPayService payService = wxPayService;
            // When the account has a superAppId, a new WxPayServiceImpl is built for this request
            // only, using the account's app id, mch id and superPublicKey as the merchant key.
            // Otherwise the injected shared service is used.
            if (StringUtil.isNotEmpty(account.getSuperAppId())) {
                WxPayConfig payConfig = new WxPayConfig();
                payConfig.setAppId(account.getSuperAppId());
                payConfig.setMchId(account.getSuperMchId());
                payConfig.setMchKey(account.getSuperPublicKey());
                payService = new WxPayServiceImpl();
                payService.setConfig(payConfig);
            }
            // Any exception thrown while parsing ends in the fail reply sent by the catch block.
            WxPayOrderNotifyResult result = payService.parseOrderNotifyResult(xmlResult);
            log.info("通知详情：{}", result);
            // total_fee is in fen, so the order amount in yuan is multiplied by 100. For example,
            // 12.34 becomes 1234.00, which BigDecimal.compareTo treats as equal to 1234 despite
            // the different scale. A missing value on either side, or any difference, rejects the
            // notification.
            if (result.getTotalFee() == null || order.getAmount() == null
                    || order.getAmount().multiply(new BigDecimal(100)).compareTo(new BigDecimal(result.getTotalFee())) != 0) {
                throw new BusinessException("订单金额不符");
            }
            // The WeChat transaction id is stored before the result codes are checked, just as in
            // the Alipay callback.
            RechargeOrder record = RechargeOrder.builder().id(order.getId()).superOrderId(result.getTransactionId()).build();
            rechargeService.updateByIdSelective(record);
            // Both return_code and result_code must be SUCCESS, compared without regard to case,
            // before the order is marked paid.
            if ("SUCCESS".equalsIgnoreCase(result.getReturnCode()) && "SUCCESS".equalsIgnoreCase(result.getResultCode())) {
                rechargeService.process(outTradeNo, 1);
            }
            // The reply is the XML acknowledgement that WxPayNotifyResponse builds; failures
            // return its fail form carrying the exception message.
            return WxPayNotifyResponse.success("SUCCESS");
        } catch (Exception e) {
            log.error("微信回调结果异常,异常原因：{}", e.getMessage(), e);
            return WxPayNotifyResponse.fail(e.getMessage());
        } finally {
            log.info("===============微信支付结果===============\r\n");
        }
    }

    @PostMapping("/order/insert")
    public Response insertOrder(@Validated RechargeOrderInsertRequest rechargeOrderInsertRequest, Integer useCodePage) throws Exception {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        VAccountWithBLOBs account = accountService.selectById(rechargeOrderInsertRequest.getAccountId());
        // perMin is always enforced: with perMin 10, an amount of 9.99 is rejected.
        if (rechargeOrderInsertRequest.getAmount().compareTo(account.getPerMin()) < 0) {
            throw new BusinessException("单笔交易最低" + account.getPerMin() + "元");
        }
        // A perMax of zero or less means there is no upper bound on a single order.
        if (account.getPerMax().compareTo(new BigDecimal(0)) > 0 && rechargeOrderInsertRequest.getAmount().compareTo(account.getPerMax()) > 0) {
            throw new BusinessException("单笔交易最高" + account.getPerMax() + "元");
        }
        // A positive dayLimit rejects the order when today's statistic plus this amount exceeds
        // the limit. With limit 1000 and statistic 950, an amount of 60 (total 1010) fails, while
        // 50 (total 1000) passes because equality is allowed.
        if (account.getDayLimit().compareTo(new BigDecimal(0)) > 0 && account.getDayLimit().compareTo(account.getDayStatistic().add(rechargeOrderInsertRequest.getAmount())) < 0) {
            throw new BusinessException(ErrorInfo.ACCOUNT_DAY_LIMIT);
        }
        // New orders start with status 0 and are owned by the calling merchant. The order id is
        // derived from the merchant id.
        RechargeOrder order = RechargeOrder.builder()
                .merchantId(handler.getId())
                .createTime(new Date())
                .orderId(StringUtil.getOrderId(handler.getId()))
                .amount(rechargeOrderInsertRequest.getAmount())
                .status(0)
                .accountId(rechargeOrderInsertRequest.getAccountId())
                .build();
        // insertSelective returns JSON whose "result" holds the channel's payment target, which
        // the branches below reshape by channel key.
        JSONObject resultJson = rechargeService.insertSelective(order);
        if (account.getChannelKey().equals("alipay_qr")) {
            // The null check comes first so that unboxing a missing useCodePage cannot throw. With
            // value 1, the target is wrapped in a checkstand page on the "domain" parameter, with
            // the cmsDomain return URL and the target both percent-encoded.
            if (useCodePage != null && useCodePage == 1) {
                String targetUrl = resultJson.getString("result");
                String result = systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/f2f?type=recharge&orderId=" + order.getOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(systemParametersService.selectByKey("cmsDomain").getValue()) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
                resultJson.put("result", result);
            } else {
                // Otherwise the target is replaced by a QR code image of it, and resultType tells
                // the client how to render it.
                resultJson.put("resultType", "qrcode");
                resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
            }
        } else if (account.getChannelKey().equals("alipay_h5")) {
            String targetUrl = resultJson.getString("result");
            String result = systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/f2f?type=recharge&orderId=" + order.getOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(systemParametersService.selectByKey("cmsDomain").getValue()) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
            resultJson.put("result", result);
        } else if (account.getChannelKey().equals("wx_jsqr") || account.getChannelKey().equals("wx_qr")) {
            if (useCodePage != null && useCodePage == 1) {
                String targetUrl = resultJson.getString("result");
                String result = systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/wx/jsapi?type=recharge&orderId=" + order.getOrderId() + "&returnUrl=" + URIUtil.encodeURIComponent(systemParametersService.selectByKey("cmsDomain").getValue()) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
                resultJson.put("result", result);
            } else {
                resultJson.put("resultType", "qrcode");
                resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
            }
        }
        return ResponseUtil.success(resultJson);
    }

    @GetMapping("/account/list/get")
    public Response getAccount() {
        // Lists the accounts owned by the merchant whose id is stored in the manager_id system
        // parameter, filtered to USABLE status and sorted by channel type, then channel id.
        VAccountExample example = new VAccountExample();
        example.setOrderByClause("channel_type ASC,channel_id ASC");
        VAccountExample.Criteria criteria = example.createCriteria();
        SystemParameters sysManagerId = systemParametersService.selectByKey("manager_id");
        // Integer.valueOf throws NumberFormatException if the stored manager_id value is not
        // numeric.
        criteria.andMerchantIdEqualTo(Integer.valueOf(sysManagerId.getValue())).andStatusEqualTo(AccountStatus.USABLE.getValue());
        List<VAccountWithBLOBs> accounts = accountService.selectByExample(example);
        // 判断是否有账户超限
        JSONArray usableAccounts = new JSONArray();
        for (VAccountWithBLOBs account : accounts) {
            // An account is kept if it has no daily limit (zero or less) or if its statistic has
            // not passed the limit. With limit 500, a statistic of 500 is kept and 500.01 is
            // dropped.
            if (account.getDayLimit().compareTo(new BigDecimal(0)) <= 0 || account.getDayLimit().compareTo(account.getDayStatistic()) >= 0) {
                usableAccounts.add(account);
            }
        }
        // An empty result is reported as an ACCOUNT_UNUSABLE error rather than an empty list.
        if (usableAccounts.size() == 0) {
            throw new BusinessException(ErrorInfo.ACCOUNT_UNUSABLE);
        }
        return ResponseUtil.success(usableAccounts);
    }

    @PostMapping("order/query")
    @TokenListen(isListen = false)
    public Response query(@NotBlank(message = "订单号不能为空") String orderId) {
        // Only the numeric status is returned, without any session scoping: 0 as created by
        // insertOrder, or whatever process later sets.
        VRechargeOrder order = rechargeService.selectByOrderId(orderId);
        if (order == null) {
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
        }
        JSONObject data = new JSONObject();
        data.put("payStatus", order.getStatus());
        return ResponseUtil.success(data);
    }

}
