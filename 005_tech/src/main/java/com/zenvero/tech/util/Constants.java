/*
 * Holds the RabbitMQ exchange, queue and routing-key names, plus the string keys used to read
 * fields from the map that ProtocolSdk parses from each Kafka line.
 */
package com.zenvero.tech.util;

public class Constants {
    /**
     * SparkApp passes these same three names as literals when building its RabbitTemplate, so a
     * rename here must be mirrored there.
     */
    public static final String TOPIC_EXCHANGE_NAME = "CAR_MILEAGE_SYNCHRONIZATION_DIRECT_EXCHANGE";
    public static final String QUEUE_NAME = "CAR_MILEAGE_SYNCHRONIZATION_QUEUE";
    public static final String ROUTING_KEY = "CAR_MILEAGE_SYNCHRONIZATION_KEY";

    /**
     * SparkApp reads DID, TIME, PARAMS3, K3014 and K2205 from the parsed map and compares PARAMS3
     * against REALTIME.
     */
    public static final String DID = "did";
    public static final String TIME = "TIME";
    public static final String DATE_TYPE = "DATE_TYPE";
    public static final String PARAMS3 = "params3";
    public static final String K2601 = "2601";
    public static final String K2602 = "2602";
    public static final String K2603 = "2603";
    public static final String REALTIME = "REALTIME";
    public static final String K4031 = "4031";
    public static final String K3014 = "3014";
    public static final String K4040 = "4040";
    public static final String K2205 = "2205";
    public static final String K4025 = "4025";
    public static final String K4026 = "4026";

    public static final String N0 = "0";
    public static final String N1 = "1";
    public static final String N2 = "2";
    public static final String N3 = "3";
    public static final String N4 = "4";

    public static final String[] REMOVE_KEY = new String[]{"6037","6038","2802","2804","2806","2808","2810"};
    public static final String[] REMOVE_GPS_KEY = new String[]{"2602","2603"};
}
