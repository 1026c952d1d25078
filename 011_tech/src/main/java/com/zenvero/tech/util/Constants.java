/*
 * Holds string constants for a message topic name, a result table name, a timestamp pattern,
 * record field keys and Redis key pieces. The class has only public static final fields, so it is
 * never meant to carry state.
 */
package com.zenvero.tech.util;

public class Constants {
    public static final String VEHICLEINFO_TOPIC = "US_GENERAL_NJ_VEHICLEINFO";

    /**
     * 农机作业结果表名
     */
    public static final String FARM_WORK_TABLE = "zcby_farm_work";
    /**
     * 统一格式
     */
    public static final String FORMAT = "yyyyMMddHHmmss";

    public static final String DID = "did";

    public static final String K3014 = "3014";

    public static final String K2601 = "2601";

    public static final String TIME = "TIME";

    public static final String K3003 = "3003";

    public static final String ZCBY_NUM = "231";

    public static final String K4031 = "4031";

    public static final String K5057 = "5057";

    public static final String N1 = "1";

    /**
     * 存放重算指令redis集合key
     */
    public static final String ZCBY_RE_KEY = "zcby:recalc";

    /**
     * Key prefix; ZCBY_RE_KEY begins with the same five characters.
     */
    public static final String ZCBY = "zcby:";

    /**
     * Single-character key piece, kept distinct from ZCBY_LAST.
     */
    public static final String ZCBY_FIRST = "f";

    public static final String ZCBY_LAST = "l";

    public static final String K4035 = "4035";

    public static final String K5056 = "5056";

    public static final String K4027 = "4027";

    public static final String K4025 = "4025";

    public static final String K4026 = "4026";
}
