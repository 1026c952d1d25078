/*
 * Starts the Spring Boot application and declares the RabbitTemplate bean the runner publishes
 * through. The template's connection settings come from the Environment, so they follow whatever
 * property sources Spring loads.
 */
package com.zenvero.tech.forward;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * 启动类
 *
 */
@SpringBootApplication(exclude = {RabbitAutoConfiguration.class})
public class AzkabanForwardSxcgApplication {

    // Rabbit auto-configuration is excluded, so the RabbitTemplate for ForwardRunner is built here,
    // from the spring.rabbitmq settings.
    public static void main(String[] args) {
        SpringApplication.run(AzkabanForwardSxcgApplication.class, args);
    }

    @Bean
    public RabbitTemplate rabbitTemplate(Environment env) {
        // The port is read as an Integer and unboxed for this constructor, so a missing
        // spring.rabbitmq.port fails bean creation with a NullPointerException.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(env.getProperty("spring.rabbitmq.host"),
                env.getProperty("spring.rabbitmq.port", Integer.class));
        connectionFactory.setUsername(env.getProperty("spring.rabbitmq.username"));
        connectionFactory.setPassword(env.getProperty("spring.rabbitmq.password"));
        // Host, credentials and virtual host must all match the broker that owns the exchange
        // named in Constants, or publishing fails at send time.
        connectionFactory.setVirtualHost(env.getProperty("spring.rabbitmq.virtual-host"));
        return new RabbitTemplate(connectionFactory);
    }

}
