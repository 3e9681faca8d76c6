/*
 * Runs once after application startup to finish trade and recharge work that is still pending. It
 * first retries the merchant callback for each trade order whose pay status is SUCCESS and whose
 * notify status is 0. It then closes trade orders still UNTREATED and recharge orders still at
 * status 0 that are at least two hours old, each with a single bulk update.
 */
package com.pelmevex.pay.runner;

import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.RechargeOrderExample;
import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.TradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.service.RechargeService;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.utils.DateUtil;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MyApplicationRunner implements ApplicationRunner {

    private final TradeService tradeService;
    private final RechargeService rechargeService;

    @Autowired
    public MyApplicationRunner(TradeService tradeService, RechargeService rechargeService) {
        this.tradeService = tradeService;
        this.rechargeService = rechargeService;
    }

    @Override
    public void run(ApplicationArguments args){
        // 获取所有未回调未通知的订单
        VTradeOrderExample example = new VTradeOrderExample();
        // Orders matched here are those with a successful payment whose notify status is still 0.
        example.createCriteria().andPayStatusEqualTo(PayStatus.SUCCESS.getValue()).andNotifyStatusEqualTo(0);
        List<VTradeOrderWithBLOBs> list = tradeService.selectByExample(example);
        for(VTradeOrderWithBLOBs order : list){
            // Each callback has its own try, so one failing order neither stops the loop nor skips
            // the close steps below.
            try {
                tradeService.callback(order.getPlatformOrderId());
            }catch (Exception e){
                log.error(e.getMessage(), e);
            }
        }

        // 关闭2小时得未支付交易和充值订单
        TradeOrderExample example2 = new TradeOrderExample();
        example2.createCriteria().andPayStatusEqualTo(PayStatus.UNTREATED.getValue())
                .andCreateTimeLessThanOrEqualTo(DateUtil.stampToDate((System.currentTimeMillis() - 7200000L) + ""));
        // A selective update writes only the non-null fields of the record, so payStatus is the
        // only column changed on the matched rows.
        TradeOrder record = TradeOrder.builder().payStatus(PayStatus.CLOSED.getValue()).build();
        // Unlike the callback loop, these two updates are not inside a try, so an exception here
        // leaves run.
        tradeService.updateByExampleSelective(record, example2);

        RechargeOrderExample example3 = new RechargeOrderExample();
        example3.createCriteria().andStatusEqualTo(0)
                .andCreateTimeLessThanOrEqualTo(DateUtil.stampToDate((System.currentTimeMillis() - 7200000L) + ""));
        // Recharge orders use status 2 as the closed value, the same number RechargeOrderListener
        // passes to process.
        RechargeOrder record3 = RechargeOrder.builder().status(2).build();
        rechargeService.updateByExampleSelective(record3, example3);

    }
}
