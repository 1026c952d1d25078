package com.zenvero.tech.util;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Sends to RabbitMQ: a connection to the broker, and the exchange, queue and binding a sender needs.
 */
public class RabbitProducerTool {

    private final CachingConnectionFactory connectionFactory;

    public RabbitProducerTool(String host, int port, String username, String password, String virtualHost) {
        connectionFactory = new CachingConnectionFactory(host, port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(virtualHost);
    }

    /**
     * A template on the direct exchange, with the durable queue bound to it by the routing key
     * (declared when missing).
     */
    public RabbitTemplate getConnect(String exchange, String queue, String routingKey) {
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        DirectExchange directExchange = new DirectExchange(exchange);
        Queue durableQueue = new Queue(queue);
        admin.declareExchange(directExchange);
        admin.declareQueue(durableQueue);
        admin.declareBinding(BindingBuilder.bind(durableQueue).to(directExchange).with(routingKey));
        RabbitTemplate template = new RabbitTemplate(connectionFactory);
        template.setExchange(exchange);
        template.setRoutingKey(routingKey);
        return template;
    }
}
