/*
 * Builds the cluster StringRedisTemplateExt bean through RedisSDK from the
 * spring.redis.cluster.nodes property, in place of Spring Boot's Redis auto-configuration, which
 * the application class excludes.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.config.redis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Configuration
public class RedisConfig {
    @Value("${spring.redis.cluster.nodes}")
    String clusterNodes;
    /**
     * Created during field initialization, before clusterNodes is injected, and used only when
     * cluster() runs.
     */
    RedisSDK redisSDK = new RedisSDK();
    @Bean
    public StringRedisTemplateExt cluster(){
        return redisSDK.cluster(clusterNodes);
    }
}
