/*
 * Shared string constants: the Kafka topic that carries split records, record field keys read from
 * parsed protocol maps, and the Redis hash key that holds open work sessions.
 */
package com.zenvero.tech;

public class Constant{
    /**
     * Records from this topic go straight to the area calculation and skip the work-status
     * tracking.
     */
    public static final String SPLIT_TOPIC = "RESULT_AI_SPLIT";
    public static final String N3014 = "3014";
    public static final String N4043 = "4043";
    public static final String N4031 = "4031";
    public static final String N4036 = "4036";
    public static final String N4037 = "4037";
    public static final String N2601 = "2601";
    public static final String N5095 = "5095";
    public static final String N5096 = "5096";
    public static final String PARAMS3 = "params3";
    public static final String DID = "did";
    /**
     * Redis hash key whose fields are device ids and whose values are the start time of an open
     * work session.
     */
    public static final String PLATFORM = "nrmv:status:work";

    public static final String N4025 = "4025";

    public static final String N4026 = "4026";

}
