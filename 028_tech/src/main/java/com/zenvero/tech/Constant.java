/*
 * Shared string constants: numeric-looking codes, keys, two topic names and a message template
 * that callers fill in.
 */
package com.zenvero.tech;

public class Constant {
    /**
     * The codes are strings, not numbers, so comparing them needs equals rather than ==.
     */
    public static final String N3014="3014";
    public static final String N3020="3020";
    public static final String N4043="4043";
    public static final String N4031="4031";
    public static final String N2601="2601";
    public static final String N5095="5095";
    public static final String N5096="5096";
    public static final String N2204="2204";
    public static final String N4101="4101";
    public static final String N4549="4549";
    public static final String N5298="5298";
    public static final String PARAMS3="params3";
    public static final String GW="gw";

    public static final String DID="did";
    public static final String CNNRIV_WORK="cnnriv:status:work";

    /**
     * Eight {} placeholders: two in the leading $-separated fields, then TIME and five colon-keyed
     * values; the 4025 and 4026 keys hold the same text as N4025 and N4026 below.
     */
    public static final String NOTIFY_CALC_AREA_MESSAGE_FORMAT="SUBMIT${}${}$CALCULATED$TIME:{},4036:{},4037:{},4025:{},4026:{},4027:{}";
    public static final String NOTIFY_CALC_AREA_TOPIC="NOTIFY_CALC_AREA";
    public static final String RESULT_CALC_AREA_TOPIC="RESULT_CALC_AREA";

    public static final String N4025 = "4025";
    public static final String N4026 = "4026";

}
