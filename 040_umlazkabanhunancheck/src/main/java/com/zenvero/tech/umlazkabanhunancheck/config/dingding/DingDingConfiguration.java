/*
 * Registers one DingDingSdk bean, built with its no-argument constructor, which MyRunner receives
 * to post its alert.
 */
package com.zenvero.tech.umlazkabanhunancheck.config.dingding;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkdingding.DingDingSdk;

@Configuration
public class DingDingConfiguration {

    @Bean
    public DingDingSdk getDingDingSdk() {
        return new DingDingSdk();
    }
}
