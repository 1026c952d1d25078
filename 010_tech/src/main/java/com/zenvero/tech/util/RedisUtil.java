/*
 * Returns the members of the Redis set named by Constants.SAVE_DID, using a cluster client built
 * once when the class loads from the redis.cluster.nodes property of SparkApp.props.
 */
package com.zenvero.tech.util;

import com.zenvero.tech.spark.SparkApp;

import java.util.Set;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisUtil {

    private static StringRedisTemplateExt cluster = new RedisSDK().cluster(SparkApp.props.getStr("redis.cluster.nodes"));

    public static Set<String> getDidSet() {
        Set<String> members = cluster.opsForSet().members(Constants.SAVE_DID);
        return members;
    }

}
