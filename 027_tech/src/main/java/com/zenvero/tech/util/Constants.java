/*
 * Holds the keys looked up in parsed protocol maps, the accepted values of the data-type and
 * record-type fields, and the job configuration key that carries the batch prefix.
 */
package com.zenvero.tech.util;

public class Constants {

    public final static String PREFIX = "prefix";

    public final static String DATE_TYPE = "params3";
    public final static String HISTORY = "HISTORY";
    public final static String REALTIME = "REALTIME";

    public final static String TYPE = "4040";
    public final static String DID = "did";
    public final static String GPS_TIME = "3014";
    public final static String TIME = "TIME";
    public final static String JOB_END_TIME = "4037";

    public final static String CAN = "0";
    public final static String MU = "1";
    public final static String MUC = "2";

}
