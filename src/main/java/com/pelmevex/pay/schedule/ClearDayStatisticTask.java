/*
 * Resets the day statistic of every account to zero once a day. This complements
 * AccountService.updateDayStatistic, which adds to that value.
 */
package com.pelmevex.pay.schedule;

import com.pelmevex.pay.model.mybatis.AccountExample;
import com.pelmevex.pay.model.mybatis.AccountWithBLOBs;
import com.pelmevex.pay.service.AccountService;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
@Slf4j
public class ClearDayStatisticTask {
    private final AccountService accountService;

    @Autowired
    public ClearDayStatisticTask(AccountService accountService) {
        this.accountService = accountService;
    }

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires at
     * 00:00:00 every day.
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void doJob()
    {
        try {
            // An empty AccountExample carries no criteria, so the selective update reaches every
            // account row and sets only dayStatistic.
            accountService.updateByExampleSelective(AccountWithBLOBs.builder().dayStatistic(new BigDecimal(0)).build(), new AccountExample());
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }
}
