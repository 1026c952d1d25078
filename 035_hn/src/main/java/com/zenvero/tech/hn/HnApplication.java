/*
 * Starts the Spring Boot application and registers MyBatis mapper interfaces from the mapper
 * package. Redis and mail auto-configuration are switched off, so the Redis template comes only
 * from the beans declared in the config package.
 */
package com.zenvero.tech.hn;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;

/**
 * Without RedisAutoConfiguration, Spring Boot builds no Redis connection from spring.redis
 * settings, which leaves RedisConfig's cluster bean as the Redis template.
 */
@SpringBootApplication(exclude = {RedisAutoConfiguration.class, MailSenderAutoConfiguration.class})
@MapperScan("com.zenvero.tech.hn.mapper")
public class HnApplication {
    static Log log = LogFactory.get();

    public static void main(String[] args) {
        SpringApplication.run(HnApplication.class, args);
    }


}
