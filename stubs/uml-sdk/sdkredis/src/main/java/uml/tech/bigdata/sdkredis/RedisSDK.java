package uml.tech.bigdata.sdkredis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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

    /**
     * A cluster's template. A SessionCallback (MULTI/EXEC), which a cluster connection refuses, runs on
     * a connection of its own to the first node; it serves the callback's keys when the cluster has one
     * node, as the local one does.
     */
    public StringRedisTemplateExt cluster(String nodes) {
        List<String> nodeList = Arrays.asList(nodes.split(","));
        StringRedisTemplateExt template = template(new LettuceConnectionFactory(new RedisClusterConfiguration(nodeList)));
        String[] first = nodeList.get(0).trim().split(":");
        template.setSessions(template(new LettuceConnectionFactory(new RedisStandaloneConfiguration(first[0], Integer.parseInt(first[1])))));
        return template;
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
