/*
 * Declares the RabbitMQ topology for three delayed flows: trade callbacks, trade closing and
 * recharge closing. Each flow has an immediate queue bound to immediate_exchange and a delay queue
 * bound to dead_letter_exchange. Each delay queue's dead-letter arguments point back to
 * immediate_exchange with the matching immediate routing key. A message sent to
 * dead_letter_exchange with a delay key waits in its delay queue until it expires or is rejected,
 * then is rerouted to the paired immediate queue for consumers.
 */
package com.pelmevex.pay.config;

import com.alibaba.fastjson.JSONObject;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitmqConfig {

    /** 即时交换机 */
    @Bean
    public DirectExchange immediateExchange() {
        return new DirectExchange("immediate_exchange");
    }
    /** 死信交换机 */
    @Bean
    public DirectExchange deadLetterExchange() {
        return new DirectExchange("dead_letter_exchange");
    }


    /** 即时交易回调队列 */
    @Bean
    public Queue immediateTradeCallbackQueue() {
        return new Queue("immediate_trade_callback_queue");
    }
    /** 即时交易回调队列绑定即时交换机 */
    @Bean
    public Binding immediateTradeCallbackBinding() {
        // Calling immediateExchange() inside this configuration class returns the singleton bean,
        // not a new exchange, because Spring proxies the @Configuration class.
        return BindingBuilder.bind(immediateTradeCallbackQueue())
                .to(immediateExchange()).with("immediate_trade_callback_routing_key");
    }

    /** 延迟交易回调队列 */
    @Bean
    public Queue delayTradeCallbackQueue() {
        // 参数
        JSONObject params = new JSONObject();
        // 死信交换机
        params.put("x-dead-letter-exchange", "immediate_exchange");
        // 绑定的key
        params.put("x-dead-letter-routing-key", "immediate_trade_callback_routing_key");

        // The queue is durable, not exclusive and not auto-deleted. The broker fixes its arguments
        // when the queue is first declared, so redeclaring an existing queue with different
        // arguments fails.
        return new Queue("delay_trade_callback_queue", true, false, false, params);
    }
    /** 交易回调延时队列绑定死信交换机 */
    @Bean
    public Binding delayTradeCallbackBinding() {
        // The queue declares no TTL argument, so any delay comes from each message's own
        // expiration set by the publisher.
        return BindingBuilder.bind(delayTradeCallbackQueue())
                .to(deadLetterExchange()).with("delay_trade_callback_routing_key");
    }

    /** 即时交易关闭队列 */
    @Bean
    public Queue immediateTradeCloseQueue() {
        return new Queue("immediate_trade_close_queue");
    }
    /** 即时交易关闭队列绑定即时交换机 */
    @Bean
    public Binding immediateTradeCloseBinding() {
        return BindingBuilder.bind(immediateTradeCloseQueue())
                .to(immediateExchange()).with("immediate_trade_close_routing_key");
    }

    /** 延迟交易关闭队列 */
    @Bean
    public Queue delayTradeCloseQueue() {
        // 参数
        JSONObject params = new JSONObject();
        // 死信交换机
        params.put("x-dead-letter-exchange", "immediate_exchange");
        // 绑定的key
        params.put("x-dead-letter-routing-key", "immediate_trade_close_routing_key");

        // This queue has the same shape as the callback delay queue but dead-letters with the
        // trade-close routing key.
        return new Queue("delay_trade_close_queue", true, false, false, params);
    }
    /** 交易关闭延时队列绑定死信交换机 */
    @Bean
    public Binding delayTradeCloseBinding() {
        return BindingBuilder.bind(delayTradeCloseQueue())
                .to(deadLetterExchange()).with("delay_trade_close_routing_key");
    }


    /** 即时充值关闭队列 */
    @Bean
    public Queue immediateRechargeCloseQueue() {
        return new Queue("immediate_recharge_close_queue");
    }
    /** 即时充值关闭队列绑定即时交换机 */
    @Bean
    public Binding immediateRechargeCloseBinding() {
        return BindingBuilder.bind(immediateRechargeCloseQueue())
                .to(immediateExchange()).with("immediate_recharge_close_routing_key");
    }

    /** 延迟充值关闭队列 */
    @Bean
    public Queue delayRechargeCloseQueue() {
        // 参数
        JSONObject params = new JSONObject();
        // 死信交换机
        params.put("x-dead-letter-exchange", "immediate_exchange");
        // 绑定的key
        params.put("x-dead-letter-routing-key", "immediate_recharge_close_routing_key");

        // This queue has the same shape again and dead-letters with the recharge-close routing
        // key.
        return new Queue("delay_recharge_close_queue", true, false, false, params);
    }
    /** 充值关闭延时队列绑定死信交换机 */
    @Bean
    public Binding delayRechargeCloseBinding() {
        return BindingBuilder.bind(delayRechargeCloseQueue())
                .to(deadLetterExchange()).with("delay_recharge_close_routing_key");
    }



}
