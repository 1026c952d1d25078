package uml.tech.bigdata.sdkredis;

import java.util.Arrays;
import java.util.HashSet;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Stand-in for the in-house SDK's RedisSDK: a StringRedisTemplateExt for a Redis cluster, a single
 * server or a sentinel-watched master. Nodes are "host:port", comma-separated.
 */
public class RedisSDK {

    public StringRedisTemplateExt cluster(String nodes) {
        return template(new LettuceConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(",")))));
    }

    public StringRedisTemplateExt standalone(String host, int port, int database) {
        RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(host, port);
        configuration.setDatabase(database);
        return template(new LettuceConnectionFactory(configuration));
    }

    public StringRedisTemplateExt sentinel(String master, String nodes, Integer database) {
        RedisSentinelConfiguration configuration = new RedisSentinelConfiguration(master,
                new HashSet<>(Arrays.asList(nodes.split(","))));
        configuration.setDatabase(database);
        return template(new LettuceConnectionFactory(configuration));
    }

    private static StringRedisTemplateExt template(LettuceConnectionFactory factory) {
        factory.afterPropertiesSet();
        return new StringRedisTemplateExt(factory);
    }
}
