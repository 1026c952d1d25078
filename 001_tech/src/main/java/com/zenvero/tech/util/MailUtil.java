/*
 * Queues mail text in Redis rather than sending it. Each message becomes one "title: content"
 * entry pushed onto the nrmv:hbase:work:mail list through a sentinel connection configured from
 * application.properties.
 */
package com.zenvero.tech.util;

import com.zenvero.tech.sparkTool.SparkSession;

import java.util.Arrays;
import java.util.List;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class MailUtil {
    private static StringRedisTemplateExt sentinel = new RedisSDK().sentinel("mymaster", SparkSession.props.getStr("redis.sentinel.nodes"), SparkSession.props.getInt("redis.database.index"));
    private final static List<String> sendUsers = Arrays.asList(SparkSession.props.getStr("mail.address").split(","));
    private final static String env = SparkSession.props.getStr("mail.env");

    public synchronized static void sendMessage(String title, String content) {
        // synchronized serializes pushes within one JVM.
        sentinel.opsForList().leftPush("nrmv:hbase:work:mail", title + ": " + content);
    }
}
