/*
 * Runs a Spark streaming job that parses each Kafka message string with the protocol SDK and
 * writes accepted messages to the HBase table nrmv_can, family f. main creates the table if it is
 * missing, then gives SparkSession the local-run defaults and a per-partition handler. The handler
 * gathers messages in a map and flushes it through saveFarmCan at 5000 entries and again when the
 * partition ends.
 */
package com.zenvero.tech;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.sparkTool.SparkSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.VoidFunction;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * description: spark app, 解析kafka消息并写入hbase
 */
public class SparkApp {
    private static final int BATCH = 5000;
    /**
     * Static fields are not carried by the serialized lambda, so each JVM that runs the handler
     * builds its own instance from application.properties when the class loads.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(
            SparkSession.props.getStr("config.url"), SparkSession.props.getStr("cache.core")
    );
    private static final HbaseTool hbaseTool = new HbaseTool(
            SparkSession.props.getStr("zookeeper"),
            SparkSession.props.getStr("zookeeper.znode.parent"),
            4,
            10);

    public static void main(String[] args) {
        // 初始化
        if (!hbaseTool.existsTable("nrmv_can")){
            hbaseTool.createTable("nrmv_can", "f");
        }
        // spark app
        SparkSession sparkSession = new SparkSession();
        sparkSession.execute(
                args,
                () -> new String[] {"5", "<durations:seconds>"},
                (JavaRDD<ConsumerRecord<String, String>> kafkaRDD) -> kafkaRDD.foreachPartition((VoidFunction<Iterator<ConsumerRecord<String,String>>> & Serializable) iter -> {
                    // One map per partition, keyed by the reversed did plus "_" plus the time, so
                    // did "ab12" at time "900" becomes row "21ba_900"; a later message with the
                    // same key replaces the earlier one.
                    Map<String, Map<String, String>> canMap = new HashMap<>();
                    iter.forEachRemaining(record -> {
                        String value = record.value();
                        Map<String, String> msgMap = protocolSdk.parseProtocolString(value);
                        if (MapUtil.isNotEmpty(msgMap) && "0".equals(msgMap.get("4040"))) {
                            String did = msgMap.get("did");
                            // Uses the TIME field when key 3014 is absent; a message that has
                            // neither, or has a blank did, is skipped.
                            String gpsTime = msgMap.getOrDefault("3014", msgMap.get("TIME"));
                            if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(gpsTime)) {
                                canMap.put(StrUtil.reverse(did) + "_" + gpsTime, msgMap);
                                if (canMap.size() >= BATCH) {
                                    saveFarmCan(canMap);
                                }
                            }
                        }
                    });

                    // flush
                    saveFarmCan(canMap);
                })
        );
    }

    private static void saveFarmCan(Map<String, Map<String, String>> canMap){
        // An empty map skips the HBase call, so the final flush after exactly 5000 entries does
        // nothing; clearing after the put lets the same map take the next batch.
        if (MapUtil.isNotEmpty(canMap)){
            hbaseTool.put("nrmv_can", "f", canMap);
            canMap.clear();
        }
    }
}
