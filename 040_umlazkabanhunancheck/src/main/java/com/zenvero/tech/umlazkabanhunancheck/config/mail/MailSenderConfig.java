/*
 * Registers one MailSdk bean, built with its no-argument constructor, which MyRunner uses to mail
 * the report.
 */
package com.zenvero.tech.umlazkabanhunancheck.config.mail;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkmail.MailSdk;

@Configuration
public class MailSenderConfig {

    @Bean
    public MailSdk getMailSdk() {
        return new MailSdk();
    }
}
