/*
 * Streams Kafka lines through a filter and a send step. Each line is parsed into a key map and
 * kept only when it is realtime data from a device in the local device map, with non-blank GPS
 * time and mileage and a TIME after a fixed value. Kept lines are rebuilt as a SendMessage,
 * serialized to JSON and published to RabbitMQ. SparkSession runs the streaming loop and stores
 * Kafka offsets only after this callback returns, so a rethrown send error leaves that batch's
 * offsets unsaved.
 */
package com.zenvero.tech;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.bean.SendMessage;
import com.zenvero.tech.sparkTool.SparkSession;
import com.zenvero.tech.util.Constants;
import com.zenvero.tech.util.RabbitProducerTool;
import com.zenvero.tech.util.RedisUtil;

import java.io.Serializable;
import java.util.TreeMap;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * 过滤已缓存设备的实时数据(有GPS时间和里程)，并将里程信息发送到RabbitMQ
 */
public class SparkApp {
    /**
     * The lambdas below reach these through static fields, so they are not captured in the
     * serialized closure. Every JVM that runs the filter or foreach builds its own parser, Rabbit
     * template, mapper and device map when this class initializes.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(SparkSession.props.getStr("config.url"), SparkSession.props.getStr("cache.core"));
    private static final RabbitTemplate rabbitTemplate = new RabbitProducerTool(SparkSession.props.getStr("rabbitmq.host"), SparkSession.props.getInt("rabbitmq.port"), SparkSession.props.getStr("rabbitmq.username"), SparkSession.props.getStr("rabbitmq.password"), SparkSession.props.getStr("rabbitmq.virtual-host")).getConnect("CAR_MILEAGE_SYNCHRONIZATION_DIRECT_EXCHANGE", "CAR_MILEAGE_SYNCHRONIZATION_QUEUE", "CAR_MILEAGE_SYNCHRONIZATION_KEY");
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final RedisUtil redisUtil = new RedisUtil();

    public static void main(String[] args) throws InterruptedException {
        // The test-args supplier yields two elements. With no arguments SparkSession uses them as
        // they are, giving 1000 ms batches in local mode. With arguments it requires exactly one
        // and prints the second element as usage.
        new SparkSession().execute(args,
                () -> new String[]{"1000", "<durations:milliseconds>"},
                kafkaRDD -> kafkaRDD.filter((Function<String, Boolean> & Serializable) line -> {
                            if (StrUtil.isBlank(line)) {
                                return false;
                            }

                            TreeMap<String, String> map = protocolSdk.parseProtocolString(line);
                            //属性不为空 且为实时数据
                            if (!MapUtil.isEmpty(map) && Constants.REALTIME.equals(map.get(Constants.PARAMS3))) {
                                String did = map.get(Constants.DID);
                                String vinAndLpn = redisUtil.didInfoMap.get(did);
                                //未缓存的设备跳过
                                if (StrUtil.isBlank(vinAndLpn)) {
                                    return false;
                                }

                                String gpsTime = map.get(Constants.K3014);
                                String time = map.get(Constants.TIME);
                                String mileage = map.get(Constants.K2205);
                                boolean b1 = StrUtil.isNotBlank(gpsTime);
                                boolean b2 = StrUtil.isNotBlank(mileage);
                                // String comparison is lexicographic, so a record passes only when
                                // its TIME sorts strictly after the literal.
                                if (b1 && b2 && time.compareTo("20201106172000")>0) {
                                    return true;
                                }
                            }

                            return false;
                        })
                        .foreach((VoidFunction<String> & Serializable) line -> {
                            // The filter passes only the raw line on, so the map is parsed again.
                            // Every line reaching here already passed the filter, so its did is
                            // cached and its GPS time and mileage are non-blank.
                            TreeMap<String, String> map = protocolSdk.parseProtocolString(line);
                            String did = map.get(Constants.DID);
                            String vinAndLpn = redisUtil.didInfoMap.get(did);
                            String gpsTime = map.get(Constants.K3014);
                            String time = map.get(Constants.TIME);
                            String mileage = map.get(Constants.K2205);
                            // vinAndLpn is the device map's joined value: the second and third tab
                            // fields of the did.txt line, separated by '$'.
                            SendMessage builder = SendMessage.builder(did, vinAndLpn, time, gpsTime, mileage);
                            String msg = objectMapper.writeValueAsString(builder);
                            // A send failure is logged and rethrown, so the task fails and the
                            // batch does not complete with the record unsent.
                            try {
                                rabbitTemplate.convertAndSend(Constants.TOPIC_EXCHANGE_NAME, Constants.ROUTING_KEY, msg);
                                StaticLog.info("send msg:{}", msg);
                            } catch (AmqpException e) {
                                StaticLog.error(e);
                                throw e;
                            }
                        })
        );
    }
}
