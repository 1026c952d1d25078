/*
 * Declares the Redis cluster template bean from the configured cluster node list. The template is
 * created through the RedisSDK helper held by this class.
 */
package com.zenvero.tech.hn.config;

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
     * Created with the config object and used only to build the cluster template below.
     */
    RedisSDK redisSDK = new RedisSDK();

    @Bean
    public StringRedisTemplateExt cluster() {
        // The whole nodes property string goes to the SDK as one value.
        return redisSDK.cluster(clusterNodes);
    }

}
