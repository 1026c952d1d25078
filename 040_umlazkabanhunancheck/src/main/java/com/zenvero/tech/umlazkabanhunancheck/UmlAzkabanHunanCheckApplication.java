/*
 * Starts the Spring Boot application, which registers the MyBatis mapper interfaces under the
 * mapper package and leaves out Spring's own mail sender auto-configuration, so mail goes through
 * the MailSdk bean instead.
 */
package com.zenvero.tech.umlazkabanhunancheck;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;

@SpringBootApplication(exclude = {MailSenderAutoConfiguration.class})
@MapperScan("com.zenvero.tech.umlazkabanhunancheck.mapper")
public class UmlAzkabanHunanCheckApplication {

    public static void main(String[] args) {
        SpringApplication.run(UmlAzkabanHunanCheckApplication.class, args);
    }
}
