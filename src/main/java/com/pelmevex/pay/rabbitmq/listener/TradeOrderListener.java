/*
 * Connects two RabbitMQ queues to TradeService, each receiving a platform order id. Ids from
 * immediate_trade_callback_queue go to callback and ids from immediate_trade_close_queue go to
 * close. Each handler logs a BusinessException instead of letting it leave the method.
 */
package com.pelmevex.pay.rabbitmq.listener;

import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.service.TradeService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TradeOrderListener{

    private final TradeService tradeService;

    public TradeOrderListener(TradeService tradeService) {
        this.tradeService = tradeService;
    }

    @RabbitHandler
    @RabbitListener(queues = "immediate_trade_callback_queue")
    public void process(String platformOrderId) {
        try {
            // The int that callback returns is discarded here.
            tradeService.callback(platformOrderId);
        } catch (BusinessException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @RabbitHandler
    @RabbitListener(queues = "immediate_trade_close_queue")
    public void close(String platformOrderId) {
        try {
            tradeService.close(platformOrderId);
        } catch (BusinessException ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
