package com.zenvero.tech.forward;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;

/**
 * 启动类
 *
 */
@SpringBootApplication(exclude = {RabbitAutoConfiguration.class})
public class AzkabanForwardSxcgApplication {

    // Rabbit auto-configuration is excluded, so Spring Boot itself builds no RabbitTemplate for
    // ForwardRunner.
    public static void main(String[] args) {
        SpringApplication.run(AzkabanForwardSxcgApplication.class, args);
    }

}
