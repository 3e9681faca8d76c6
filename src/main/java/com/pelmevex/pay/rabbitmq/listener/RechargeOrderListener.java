/*
 * Takes each order id from the immediate_recharge_close_queue RabbitMQ queue and passes it to
 * RechargeService.process with status 2. A BusinessException is logged rather than rethrown.
 */
package com.pelmevex.pay.rabbitmq.listener;

import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.service.RechargeService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RechargeOrderListener{

    private final RechargeService rechargeService;

    public RechargeOrderListener(RechargeService rechargeService) {
        this.rechargeService = rechargeService;
    }

    @RabbitHandler
    @RabbitListener(queues = "immediate_recharge_close_queue")
    public void process(String orderId) {
        try {
            // Status 2 is the same value MyApplicationRunner writes when it closes stale recharge
            // orders with status 0.
            rechargeService.process(orderId, 2);
        } catch (BusinessException ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
