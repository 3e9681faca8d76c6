/*
 * Creates trade orders, moves them through payment, closing and completion, books fee entries on
 * merchant and agent balances, and posts signed payment notifications to the merchant's notify
 * URL. Reads go through VTradeOrderDAO's view rows with BLOB columns. Order writes go to
 * TradeOrderDAO, mostly by primary key through updateByIdSelective, which rejects any update that
 * does not touch exactly one row. A new order is inserted under insertLock, a delayed close
 * message is queued after commit, and a channel-specific payment entry is returned. A successful
 * processPay calls callback in the same transaction, and a failed notification queues a delayed
 * retry message. The class-level @Transactional rolls back on any exception, so a thrown
 * BusinessException also undoes balance records written earlier in the same call.
 */
package com.pelmevex.pay.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.pelmevex.pay.constant.DigitConstant;
import com.pelmevex.pay.dao.TradeOrderDAO;
import com.pelmevex.pay.dao.VTradeOrderDAO;
import com.pelmevex.pay.enums.BalanceRecordType;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.enums.NotifyStatus;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.TradeOrderExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.PayService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.service.WxService;
import com.pelmevex.pay.utils.EncryptUtil;
import com.pelmevex.pay.utils.HttpUtil;
import com.pelmevex.pay.utils.StringUtil;
import com.pelmevex.pay.utils.TransactionUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpSession;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class TradeServiceImpl implements TradeService {
    private static final Logger log = LoggerFactory.getLogger(TradeServiceImpl.class);

    private final VTradeOrderDAO vTradeOrderDAO;
    private final TradeOrderDAO tradeOrderDAO;
    private final BalanceRecordService balanceRecordService;
    private final AmqpTemplate rabbitTemplate;
    private final AccountService accountService;
    private final MerchantService merchantService;
    /**
     * Read only by close, which takes the acting merchant from the session's "account" attribute.
     */
    private final HttpSession session;
    private final SystemParametersService systemParametersService;
    private final PayService payService;
    /**
     * One lock for the whole bean, shared by every insertSelective call, so the duplicate check
     * and insert of concurrent orders run one at a time within this instance.
     */
    private final Lock insertLock = new ReentrantLock();

    @Autowired
    public TradeServiceImpl(TradeOrderDAO tradeOrderDAO,
                            VTradeOrderDAO vTradeOrderDAO,
                            BalanceRecordService balanceRecordService,
                            AmqpTemplate rabbitTemplate,
                            AccountService accountService,
                            MerchantService merchantService,
                            HttpSession session,
                            SystemParametersService systemParametersService,
                            PayService payService,
                            WxService wxService) {
        this.tradeOrderDAO = tradeOrderDAO;
        this.vTradeOrderDAO = vTradeOrderDAO;
        this.balanceRecordService = balanceRecordService;
        this.rabbitTemplate = rabbitTemplate;
        this.accountService = accountService;
        this.merchantService = merchantService;
        this.session = session;
        this.systemParametersService = systemParametersService;
        this.payService = payService;
    }

    @Override
    public List<VTradeOrderWithBLOBs> selectByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.selectByExampleWithBLOBs(example);
    }

    @Override
    public long countByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.countByExample(example);
    }

    /**
     * Returns the first row matching the platform order id, or null when none matches; the example
     * sets no ordering, so if several rows share the id the database decides which comes first.
     */
    @Override
    public VTradeOrderWithBLOBs selectByPlatformOrderId(String orderId) {
        VTradeOrderExample example = new VTradeOrderExample();
        example.createCriteria().andPlatformOrderIdEqualTo(orderId);
        List<VTradeOrderWithBLOBs> result = selectByExample(example);
        if (result.size() > 0)
            return result.get(0);
        return null;
    }

    /**
     * Same lookup keyed by the merchant's own order id; insertSelective uses it both for the
     * duplicate check and to reload the order it has just inserted.
     */
    @Override
    public VTradeOrderWithBLOBs selectByMerchantOrderId(String orderId) {
        VTradeOrderExample example = new VTradeOrderExample();
        example.createCriteria().andMerchantOrderIdEqualTo(orderId);
        List<VTradeOrderWithBLOBs> result = selectByExample(example);
        if (result.size() > 0)
            return result.get(0);
        return null;
    }

    /**
     * Synchronized on the service instance, the same monitor close and complete hold while calling
     * it. Any row count other than one, for example 0 for a missing id, throws and rolls back the
     * caller's whole transaction.
     */
    @Override
    public synchronized void updateByIdSelective(TradeOrder order) {
        int result = tradeOrderDAO.updateByPrimaryKeySelective(order);
        if (result != 1)
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);
    }

    /**
     * Unlike updateByIdSelective, the affected-row count is ignored, so matching zero rows passes
     * silently.
     */
    @Override
    public void updateByExampleSelective(TradeOrder order, TradeOrderExample example) {
        tradeOrderDAO.updateByExampleSelective(order, example);
    }

    /**
     * Returns a JSON with resultType and result for the URL-based channels, the payService
     * response for the native channels, or null for any other channel key, in which case the order
     * is still inserted.
     */
    @Override
    public JSONObject insertSelective(TradeOrder tradeOrder, VAccountWithBLOBs account) throws AlipayApiException {
        // 锁到事务结束，后来的查重才能看到已提交的订单
        TransactionUtil.lockUntilCompletion(insertLock);
        // A merchant order id that already exists in the view is rejected whatever that order's
        // status is.
        if (selectByMerchantOrderId(tradeOrder.getMerchantOrderId()) != null)
            throw new BusinessException(ErrorInfo.ORDER_ORDERID_EXIST);
        int result = tradeOrderDAO.insertSelective(tradeOrder);
        if (result != 1)
            throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);

        // 订单提交后才发关闭消息
        TransactionUtil.afterCommit(() -> rabbitTemplate.convertAndSend("dead_letter_exchange",
                "delay_trade_close_routing_key",
                tradeOrder.getPlatformOrderId(),
                message -> {
                    // Per-message TTL in milliseconds: 7200000 ms is two hours. The payload is
                    // only the platform order id.
                    message.getMessageProperties().setExpiration("7200000");
                    return message;
                }));

        // Reloaded from the view; the read runs in the same transaction, so it sees the
        // uncommitted insert and yields the view row that payService expects.
        VTradeOrderWithBLOBs order = selectByMerchantOrderId(tradeOrder.getMerchantOrderId());
        // Fetched once for the WeChat cases; the Alipay branch looks the same key up again.
        String domain = systemParametersService.selectByKey("domain").getValue();
        JSONObject resultJson = new JSONObject();
        switch (account.getChannelKey()) {
            case "alipay_qr":
            case "alipay_h5":
                resultJson.put("resultType", "url");
                // With domain D and platform order id P this yields
                // D/checkstand/alipay/authorize?orderId=P&type=trade, with the id appended
                // unencoded.
                resultJson.put("result", systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/authorize?orderId=" + order.getPlatformOrderId() + "&type=trade");
                return resultJson;
            case "alipay_h5_native":
                return payService.alipayH5Init(order, account);
            case "wx_jsqr":
            case "wx_js":
                resultJson.put("resultType", "url");
                // Only redirectUrl is percent-encoded, because it is itself a URL and its colon
                // and slashes must survive as a single query value inside the outer URL.
                resultJson.put("result", domain + "/checkstand/wx/authorize?orderId=" + order.getPlatformOrderId() + "&redirectUrl=" + URIUtil.encodeURIComponent(domain + "/checkstand/wx/pay/init") + "&type=trade");
                return resultJson;
            case "wx_h5":
                // wx_h5 wraps the payment URL from wxpayInit in the oAuth2Domain redirect page,
                // replacing result and keeping any other keys wxpayInit returned.
                resultJson = payService.wxpayInit(order, account);
                String url = systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/redirect?url=" + URIUtil.encodeURIComponent(resultJson.getString("result"));
                resultJson.put("result", url);
                return resultJson;
            case "wx_qr":
                return payService.wxpayInit(order, account);
        }
        // Reached for any channel key not listed above.
        return null;
    }

    /**
     * Pass-through to the view DAO's aggregate query, returned as an untyped JSONObject.
     */
    @Override
    public JSONObject sumByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.sumByExample(example);
    }

    /**
     * The update guarded by pay_status 0 lets one caller through, so no service-wide lock is held
     * while the merchant is called back.
     */
    @Override
    public void processPay(String platformOrderId, int status) {
        // This status check only short-cuts repeated notifications: any status other than
        // UNTREATED returns without error or change.
        VTradeOrderWithBLOBs order = selectByPlatformOrderId(platformOrderId);
        if (order == null)
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
        if (!order.getPayStatus().equals(PayStatus.UNTREATED.getValue()))
            return;
        TradeOrder forUpdate = TradeOrder.builder()
                .payStatus(status)
                .superNotifyTime(new Date())
                .build();

        // The update matches only while pay_status is still UNTREATED; a caller that loses the
        // race gets a count of 0, throws, and its transaction rolls back.
        TradeOrderExample example = new TradeOrderExample();
        example.createCriteria().andPlatformOrderIdEqualTo(platformOrderId)
                .andPayStatusEqualTo(PayStatus.UNTREATED.getValue());
        int result = tradeOrderDAO.updateByExampleSelective(forUpdate, example);
        if (result != 1)
            throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);

        // Only SUCCESS updates the account's daily statistic and triggers the notification.
        // callback runs in this transaction and its reread sees the new pay_status; an exception
        // from it, such as a missing account, rolls back the status change too.
        if (status == PayStatus.SUCCESS.getValue()) {
            accountService.updateDayStatistic(order.getAccountId(), order.getAmount());
            this.callback(platformOrderId);

        }
    }

    /**
     * Without a merchant in the session only an UNTREATED order is closed. A SYSTEM-type merchant
     * can close any order, and any other merchant can close any order that is not paid. With no
     * merchant and another status the call does nothing.
     */
    @Override
    public synchronized void close(String platformOrderId) {
        VTradeOrderWithBLOBs order = selectByPlatformOrderId(platformOrderId);
        if (order == null)
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
        VMerchant handler = null;
        // Any exception here other than BusinessException is swallowed and leaves handler null.
        // Examples are a ClassCastException from a non-VMerchant attribute, or a
        // NullPointerException when the handler is null and the order is paid.
        try {
            handler = (VMerchant) session.getAttribute("account");
            if (order.getPayStatus().equals(PayStatus.SUCCESS.getValue()) && !handler.getType().equals(MerchantType.SYSTEM.getType())) {
                throw new BusinessException(ErrorInfo.ORDER_PAID_CLOSE_LIMIT);
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
        }

        if (handler != null || order.getPayStatus().equals(PayStatus.UNTREATED.getValue())) {
            // Closing also resets notifyStatus to 0.
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .payStatus(PayStatus.CLOSED.getValue())
                    .notifyStatus(0)
                    .build();
            updateByIdSelective(record);
        }
    }

    /**
     * Marks the order paid and notified by hand. It returns quietly when both are already set and
     * refuses a closed order.
     */
    @Override
    public synchronized void complete(String platformOrderId) {
        VTradeOrderWithBLOBs order = selectByPlatformOrderId(platformOrderId);
        if (order == null)
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);

        if (order.getPayStatus().equals(PayStatus.SUCCESS.getValue()) &&
                order.getNotifyStatus().equals(NotifyStatus.SUCCESS.getValue()))
            return;
        if(order.getPayStatus().equals(PayStatus.CLOSED.getValue())) {
            throw new BusinessException(ErrorInfo.ORDER_CLOSED);
        }
        // chargeStatus 1 means the fee has been booked; both complete and callback check it and
        // set it, so the fee entries are written once per order.
        if (order.getChargeStatus() != 1) {
            // Example: a charge of 1.50 is booked as a difference of -1.50 against the merchant.
            BalanceRecord balanceRecord = BalanceRecord.builder()
                    .merchantId(order.getMerchantId())
                    .difference(order.getCharge().multiply(new BigDecimal(-1)))
                    .relevantOrderId(order.getPlatformOrderId())
                    .reason(BalanceRecordType.TRADE_CHARGE.getMsg())
                    .type(BalanceRecordType.TRADE_CHARGE.getType())
                    .build();
            balanceRecordService.insertSelective(balanceRecord);

            // The agent here is taken from the order row and is credited agentCharge as a positive
            // difference.
            if (order.getAgentId() != null) {
                balanceRecordService.insertSelective(BalanceRecord.builder()
                        .merchantId(order.getAgentId())
                        .difference(order.getAgentCharge())
                        .relevantOrderId(order.getPlatformOrderId())
                        .reason(BalanceRecordType.TRADE_CHARGE.getMsg())
                        .type(BalanceRecordType.TRADE_CHARGE.getType())
                        .build());
            }
        }


        // Sets all three flags in one primary-key update; chargeStatus becomes 1 even when the
        // balance records above were skipped.
        TradeOrder record = TradeOrder.builder()
                .id(order.getId())
                .payStatus(PayStatus.SUCCESS.getValue())
                .notifyStatus(NotifyStatus.SUCCESS.getValue())
                .chargeStatus(1)
                .build();
        updateByIdSelective(record);
    }

    /**
     * Returns 1 when the merchant answers exactly "success", or -1 after recording the failure. It
     * throws ORDER_UNEXIST also for an order that is not paid or is already notified.
     */
    @Override
    public int callback(String platformOrderId) {
        VTradeOrderWithBLOBs order = selectByPlatformOrderId(platformOrderId);
        if (order == null || !order.getPayStatus().equals(PayStatus.SUCCESS.getValue()) || order.getNotifyStatus().equals(NotifyStatus.SUCCESS.getValue()))
            throw new BusinessException(ErrorInfo.ORDER_UNEXIST);

        //流水账目
        VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
        if (account == null) throw new BusinessException(ErrorInfo.ACCOUNT_UNEXIST);

        //商戶费率
        VMerchant merchant = merchantService.selectById(account.getMerchantId());
        if (merchant == null) throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);

        // Fee booking runs on the first call that finds chargeStatus not 1, and it sets
        // chargeStatus in the same transaction, so later retries skip it.
        if (order.getChargeStatus() != 1 ) {
            // Net fee is charge minus costCharge, floored at zero, then negated and scaled to two
            // places with HALF_DOWN. Charge 3.005 and cost 1.000 give -2.005, booked as -2.00
            // because an exact half rounds toward zero. Charge 1.00 and cost 1.50 give 0.00.
            BigDecimal charge = order.getCharge().subtract(order.getCostCharge());
            if (charge.compareTo(new BigDecimal(0)) < 0) {
                charge = new BigDecimal(0);
            }
            /*商户手续费*/
            BalanceRecord balanceRecord = BalanceRecord.builder()
                    .merchantId(order.getMerchantId())
                    .difference(charge.multiply(new BigDecimal(-1)).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN))
                    .relevantOrderId(order.getPlatformOrderId())
                    .reason(BalanceRecordType.TRADE_CHARGE.getMsg())
                    .type(BalanceRecordType.TRADE_CHARGE.getType())
                    .build();
            balanceRecordService.insertSelective(balanceRecord);
            /*代理收益&归属系统利润*/
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .chargeStatus(1)
                    .build();

            updateByIdSelective(record);

        // Here the agent comes from the merchant record, not from the order, and is credited the
        // order's agentCharge without rounding.
        if (merchant.getAgentId() != null) {
                balanceRecordService.insertSelective(BalanceRecord.builder()
                        .merchantId(merchant.getAgentId())
                        .difference(order.getAgentCharge())
                        .relevantOrderId(order.getPlatformOrderId())
                        .reason(BalanceRecordType.TRADE_CHARGE.getMsg())
                        .type(BalanceRecordType.TRADE_CHARGE.getType())
                        .build());
            }
        }

        /*组装数据*/
        int amount = order.getAmount().multiply(new BigDecimal(100)).intValue();
        // amount above is the order amount in cents with the fraction dropped by intValue, e.g.
        // 12.345 becomes 1234.
        String body = order.getBody();
        Integer merchantId = order.getMerchantId();
        String mOrderId = order.getMerchantOrderId();
        String payType = order.getChannelKey();
        String signType = "MD5";
        String version = "1.0";
        // Signature base: the parameters in alphabetical key order as key=value joined by &, with
        // the merchant key appended straight after the version value with no separator.
        String signTemp = "amount=" + amount + "&body=" + body + "&mOrderId=" + mOrderId + "&merchantId=" + merchantId + "&payType="
                + payType + "&signType=" + signType + "&version=" + version + merchant.getKey();
        // Upper-cased after hashing; the merchant key is part of the hashed string but is not
        // among the posted values.
        String serviceSign = EncryptUtil.encodeMD5(signTemp).toUpperCase();
        String notifyUrl = order.getNotifyUrl();

        // The posted JSON carries the same seven values plus sign, with amount as the cents
        // integer the sign was computed over.
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("amount", amount);
        paramsJson.put("body", body);
        paramsJson.put("merchantId", merchantId);
        paramsJson.put("mOrderId", mOrderId);
        paramsJson.put("payType", payType);
        paramsJson.put("signType", signType);
        paramsJson.put("version", version);
        paramsJson.put("sign", serviceSign);

        String response = "";
        // A thrown exception is logged and then handled the same as a non-success reply.
        try {
            response = HttpUtil.doPost(notifyUrl, paramsJson);
        } catch (Exception e) {
            log.error(response, e);
            response = null;
        }

        // Only the exact body "success" counts; an empty reply, a null, or any other text,
        // including a different letter case, is a failure.
        if (StringUtil.isEmpty(response) || !"success".equals(response)) {
            // notifyStatus 2 marks a failed attempt; notifyCount counts every attempt, successful
            // or not.
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .notifyStatus(2)
                    .notifyCount(order.getNotifyCount() + 1)
                    .build();
            updateByIdSelective(record);
            // A retry message with a 10000 ms (ten-second) expiration is sent only while the new
            // count is below DigitConstant.TWENTY. After that the order stays at notifyStatus 2
            // and no more messages are queued.
            if(record.getNotifyCount()<DigitConstant.TWENTY)
            rabbitTemplate.convertAndSend("dead_letter_exchange",
                    "delay_trade_callback_routing_key",
                    platformOrderId,
                    message -> {
                        message.getMessageProperties().setExpiration("10000");
                        return message;
                    });
            return -1;
        } else {
            // Success also stamps platformNotifyTime; any later callback for this order throws
            // because notifyStatus is now SUCCESS.
            TradeOrder record = TradeOrder.builder()
                    .id(order.getId())
                    .notifyStatus(NotifyStatus.SUCCESS.getValue())
                    .notifyCount(order.getNotifyCount() + 1)
                    .platformNotifyTime(new Date())
                    .build();
            updateByIdSelective(record);
            return 1;
        }
    }

    /**
     * The statistical queries and their counts pass straight through to the view DAO and return
     * untyped JSONObject rows.
     */
    @Override
    public List<JSONObject> statisticalMerchantByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.statisticalMerchantByExample(example);
    }

    @Override
    public long countStatisticalMerchantByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.countStatisticalMerchantByExample(example);
    }

    @Override
    public List<JSONObject> statisticalAccountByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.statisticalAccountByExample(example);
    }

    @Override
    public long countStatisticalAccountByExample(VTradeOrderExample example) {
        return vTradeOrderDAO.countStatisticalAccountByExample(example);
    }
}
