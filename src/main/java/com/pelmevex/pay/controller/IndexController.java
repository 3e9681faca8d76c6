/*
 * Serves dashboard figures for the logged-in account. It takes the VMerchant stored under session
 * attribute "account" and, for agent or merchant accounts, narrows each trade-order query to that
 * owner. getStatistical builds five VTradeOrderExample filters: successful orders and all orders
 * for today and for yesterday, plus successful orders for the seven-day window. It turns them into
 * sums, counts and success rates. getTodoList counts pending withdrawals and paid orders whose
 * notification has not succeeded, and both methods return a JSONObject body through
 * ResponseUtil.success.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.constant.DigitConstant;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.enums.NotifyStatus;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VWithdrawOrderExample;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.service.WithdrawService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/index")
@TokenListen
public class IndexController {

    private final HttpSession session;

    private final TradeService tradeService;

    private final WithdrawService withdrawService;

    @Autowired
    public IndexController(HttpSession session, TradeService tradeService, WithdrawService withdrawService) {
        this.session = session;
        this.tradeService = tradeService;
        this.withdrawService = withdrawService;
    }

    @GetMapping("/statistical/get")
    public Response getStatistical() {
        // The cast expects the session to hold a VMerchant; if the attribute is absent,
        // handler.getType() below throws NullPointerException.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // 今日成功交易额
        VTradeOrderExample todayExample = new VTradeOrderExample();
        VTradeOrderExample.Criteria todayCriteria = todayExample.createCriteria();
        // Success means payStatus SUCCESS plus chargeStatus 1; the yesterday and seven-day blocks
        // apply the same pair, so the three amounts are measured alike.
        todayCriteria.andPayStatusEqualTo(PayStatus.SUCCESS.getValue()).andChargeStatusEqualTo(1);
        // Agent accounts see orders where they are the agent, and merchant accounts see orders
        // where they are the merchant; any other type adds no owner condition and so covers every
        // order. This branch repeats before each query below and must be kept in step with it.
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            todayCriteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            todayCriteria.andMerchantIdEqualTo(handler.getId());
        }
        todayCriteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.getTodayStartTime());
        // sumByExample returns a JSONObject whose "amount" entry is read when the response is
        // built; the count on the next line reuses the same example, so sum and count share
        // exactly the same filters.
        JSONObject todayAmount = tradeService.sumByExample(todayExample);
        // 今日成功交易量
        long todayCount = tradeService.countByExample(todayExample);
        // 今日交易量
        VTradeOrderExample today2Example = new VTradeOrderExample();
        // No status condition here, so this counts every order created today and serves as the
        // denominator of todayRate.
        VTradeOrderExample.Criteria today2Criteria = today2Example.createCriteria();
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            today2Criteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            today2Criteria.andMerchantIdEqualTo(handler.getId());
        }
        today2Criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.getTodayStartTime());
        long today2Count = tradeService.countByExample(today2Example);

        // 昨日成功交易额
        VTradeOrderExample yesterdayExample = new VTradeOrderExample();
        VTradeOrderExample.Criteria yesterdayCriteria = yesterdayExample.createCriteria();
        yesterdayCriteria.andPayStatusEqualTo(PayStatus.SUCCESS.getValue()).andChargeStatusEqualTo(1);
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            yesterdayCriteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            yesterdayCriteria.andMerchantIdEqualTo(handler.getId());
        }
        // Half-open window from yesterday's start up to but not including today's start: an order
        // created exactly at today's start counts only in today's figures.
        yesterdayCriteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.getDaysAgoStartTime(1)).andCreateTimeLessThan(DateUtil.getTodayStartTime());
        JSONObject yesterdayAmount = tradeService.sumByExample(yesterdayExample);
        // 昨日成功交易量
        long yesterdayCount = tradeService.countByExample(yesterdayExample);
        // 昨日交易量
        VTradeOrderExample yesterday2Example = new VTradeOrderExample();
        VTradeOrderExample.Criteria yesterday2Criteria = yesterday2Example.createCriteria();
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            yesterday2Criteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            yesterday2Criteria.andMerchantIdEqualTo(handler.getId());
        }
        // Same window as the successful-order query above but with no status filter, giving the
        // denominator of yesterdayRate.
        yesterday2Criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.getDaysAgoStartTime(1)).andCreateTimeLessThan(DateUtil.getTodayStartTime());
        long yesterday2Count = tradeService.countByExample(yesterday2Example);

        // 近7天成功交易额
        VTradeOrderExample sevenDaysExample = new VTradeOrderExample();
        VTradeOrderExample.Criteria sevenDaysCriteria = sevenDaysExample.createCriteria();
        sevenDaysCriteria.andPayStatusEqualTo(PayStatus.SUCCESS.getValue()).andChargeStatusEqualTo(1);
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            sevenDaysCriteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            sevenDaysCriteria.andMerchantIdEqualTo(handler.getId());
        }
        // Only a lower bound from getDaysAgoStartTime(6) is set; with no upper bound, orders up to
        // the current moment, today's included, are counted.
        sevenDaysCriteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.getDaysAgoStartTime(6));
        JSONObject sevenDaysAmount = tradeService.sumByExample(sevenDaysExample);
        // 近7天成功交易量
        long sevenDaysCount = tradeService.countByExample(sevenDaysExample);

        JSONObject dataJson = new JSONObject();
        dataJson.put("todayAmount", todayAmount.getBigDecimal("amount"));
        dataJson.put("todayCount", todayCount);
        // Success rate as a percentage: for example, 3 successful orders out of 8 gives 300 / 8 =
        // 37.5. Multiplying by 100 before dividing keeps the result at DigitConstant.TWO decimal
        // places with HALF_DOWN rounding. The zero check avoids BigDecimal.divide throwing
        // ArithmeticException and yields the integer 0 instead.
        dataJson.put("todayRate", today2Count == 0 ? 0 : new BigDecimal(todayCount * 100).divide(new BigDecimal(today2Count), DigitConstant.TWO, RoundingMode.HALF_DOWN));
        dataJson.put("yesterdayAmount", yesterdayAmount.getBigDecimal("amount"));
        dataJson.put("yesterdayCount", yesterdayCount);
        // Same formula as todayRate, applied to yesterday's successful and total counts.
        dataJson.put("yesterdayRate", yesterday2Count == 0 ? 0 : new BigDecimal(yesterdayCount * 100).divide(new BigDecimal(yesterday2Count), DigitConstant.TWO, RoundingMode.HALF_DOWN));
        dataJson.put("sevenDaysAmount", sevenDaysAmount.getBigDecimal("amount"));
        dataJson.put("sevenDaysCount", sevenDaysCount);
        return ResponseUtil.success(dataJson);
    }

    @GetMapping("/todo/get")
    public Response getTodoList() {
        VWithdrawOrderExample withdrawExample = new VWithdrawOrderExample();
        VWithdrawOrderExample.Criteria withdrawCriteria = withdrawExample.createCriteria();
        // Withdrawals with status 0 are counted with no owner filter, so every account type gets
        // the same number.
        withdrawCriteria.andStatusEqualTo(0);
        long withdrawCount = withdrawService.countByExample(withdrawExample);
        VTradeOrderExample tradeExample = new VTradeOrderExample();
        VTradeOrderExample.Criteria tradeCriteria = tradeExample.createCriteria();
        // Orders that were paid but whose notify status is anything other than SUCCESS; the count
        // is reported as lossCount.
        tradeCriteria.andPayStatusEqualTo(PayStatus.SUCCESS.getValue()).andNotifyStatusNotEqualTo(NotifyStatus.SUCCESS.getValue());
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // The owner narrowing applies only to this trade query, not to the withdrawal count above.
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            tradeCriteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            tradeCriteria.andMerchantIdEqualTo(handler.getId());
        }
        long lossCount = tradeService.countByExample(tradeExample);
        JSONObject resultJson = new JSONObject();
        resultJson.put("lossCount", lossCount);
        resultJson.put("withdrawCount", withdrawCount);
        return ResponseUtil.success(resultJson);
    }
}
