/*
 * Starts a Spring Boot context without Redis and mail auto-configuration and with MyBatis mappers
 * scanned from two packages. It then ends the JVM with status 0 as soon as startup returns, so the
 * process runs once and stops.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;

@SpringBootApplication(exclude = {RedisAutoConfiguration.class, MailSenderAutoConfiguration.class})
@MapperScan({"com.zenvero.tech.uml.azkaban.hunan.consumer.mapper", "com.zenvero.tech.uml.azkaban.hunan.consumer.njMapper"})
public class UmlAzkabanHunanConsumerApplication {

    public static void main(String[] args) {
        SpringApplication.run(UmlAzkabanHunanConsumerApplication.class, args);
        // Reached only after run returns normally, once the context and its startup callbacks have
        // finished; an exception thrown from run skips this exit.
        exit();
    }

    public static void exit(){
        System.exit(0);
    }

}
