/*
 * Streams gateway messages from Kafka into an HBase table, creating the table first when it is
 * absent. Each partition parses its records through protocolSdk and drops records that fail to
 * parse or are filtered out. It groups the rest by a row key built from the reversed did, the time
 * and params1. Rows are buffered in a per-partition map, which saveGateWay writes and clears once
 * it holds BATCH keys and again when the partition ends.
 */
package com.zenvero.tech;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.sparkTool.SparkSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

import static com.zenvero.tech.sparkTool.SparkSession.props;
import static com.zenvero.tech.util.Constants.DID;
import static com.zenvero.tech.util.Constants.GATEWAY_FAMILY;
import static com.zenvero.tech.util.Constants.GATEWAY_TABLE;
import static com.zenvero.tech.util.Constants.HEX;
import static com.zenvero.tech.util.Constants.PARAMS0;
import static com.zenvero.tech.util.Constants.PARAMS1;
import static com.zenvero.tech.util.Constants.PARAMS3;
import static com.zenvero.tech.util.Constants.TIME;
import static com.zenvero.tech.util.Constants.TRANSFORM;

/**
 * 网关数据入库gateway表
 */
public class SparkApp {
    /**
     * Number of distinct row keys buffered before a write; a record whose key is already buffered
     * merges in place and does not grow the count.
     */
    private static final int BATCH = 5000;
    /**
     * Static fields are set up when the class loads in each JVM, so every executor builds its own
     * parser and HBase client rather than receiving them with the serialized lambda.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));
    private static final HbaseTool hbaseTool = new HbaseTool(props.getStr("zookeeper"), props.getStr("zookeeper.znode.parent"), 2, 10);

    public static void main(String[] args) {
        if (!hbaseTool.existsTable(GATEWAY_TABLE)) {
            // The third argument is 30 days in seconds, 30 × 86,400 = 2,592,000, cast to int; it
            // only takes effect when the table is created here.
            hbaseTool.createTable(GATEWAY_TABLE, GATEWAY_FAMILY, (int) TimeUnit.DAYS.toSeconds(30));
        }
        // Defaults are a 5-second batch and the "curr" offset mode; the last array element is the
        // usage text printed when the argument count is wrong.
        new SparkSession().execute(
                args,
                () -> new String[]{"5", "curr", "<durations:seconds> <first|last|curr>"},
                kafkaRDD -> kafkaRDD.foreachPartition(iter -> {
                    // The buffer belongs to one partition task, so it is never shared between
                    // threads.
                    Map<String, Map<String, String>> gatewayMap = new HashMap<>();
                    iter.forEachRemaining(record -> {
                        String message = (String) record.value();
                        // 解析
                        Map<String, String> msgMap = protocolSdk.parseProtocolString(message);
                        // Records the parser cannot turn into fields are skipped without logging.
                        if (MapUtil.isEmpty(msgMap)) {
                            return;
                        }
                        String did = msgMap.get(DID);
                        String gatewayTime = msgMap.get(TIME);
                        // 无效过滤
                        if ("GATEWAY".equals(msgMap.get(PARAMS0)) || StrUtil.isBlank(gatewayTime)) {
                            // Reached when params0 is GATEWAY or TIME is blank, so such records
                            // never get a row key.
                            return;
                        }
                        Map<String, String> putMap;
                        // PACKET records keep only the decoded payload as a hex column; all other
                        // records store every parsed field plus the raw message under TRANSFORM.
                        if ("PACKET".equals(msgMap.get(PARAMS3))) {
                            putMap = new HashMap<>(4);
                            // Takes the raw text between the last ",2:" and the last ",3:"
                            // markers and stores it as hex; a line without both, in that order,
                            // is logged and skipped.
                            int start = message.lastIndexOf(",2:");
                            int end = message.lastIndexOf(",3:");
                            if (start < 0 || end < start + 3) {
                                StaticLog.error("数据解析异常：" + message);
                                return;
                            }
                            // Example: for a message containing ",2:AQI=,3:" the slice is AQI=,
                            // which decodes to bytes 01 02 and is stored as "0102".
                            String base64 = message.substring(start + 3, end);
                            putMap.put(HEX, HexUtil.encodeHexStr(Base64.decode(base64)));
                        } else {
                            // The parsed map itself is reused and mutated, so msgMap also gains
                            // the TRANSFORM entry before the key is built.
                            putMap = msgMap;
                            putMap.put(TRANSFORM, message);
                        }
                        // Example: did 12345, TIME T and no params1 give the key 54321_T_1, so
                        // records sharing did, TIME and params1 land on the same row.
                        String key = StrUtil.reverse(did) + "_" + gatewayTime + "_" + msgMap.getOrDefault(PARAMS1, "1");
                        // A repeated key merges columns into the buffered map, and a later
                        // record's values replace earlier ones with the same name.
                        if (gatewayMap.containsKey(key)) {
                            gatewayMap.get(key).putAll(putMap);
                        } else {
                            gatewayMap.put(key, putMap);
                        }
                        // Writing mid-partition bounds memory; after the clear, a later record
                        // whose key was already written starts a fresh entry.
                        if (gatewayMap.size() >= BATCH) {
                            saveGateWay(gatewayMap);
                        }
                    });
                    // Writes whatever remains once the iterator is exhausted, including partitions
                    // that never reached BATCH.
                    saveGateWay(gatewayMap);
                }));
    }

    /**
     * Passes the buffer to hbaseTool.put as row key to column/value maps, then clears it so the
     * caller keeps reusing the same map; an empty buffer triggers no call.
     */
    private static void saveGateWay(Map<String, Map<String, String>> gatewayMap) {
        if (MapUtil.isNotEmpty(gatewayMap)) {
            hbaseTool.put(GATEWAY_TABLE, GATEWAY_FAMILY, gatewayMap);
            gatewayMap.clear();
        }
    }
}
