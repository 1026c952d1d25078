/*
 * Redis key names and the record marker shared by the streaming job and its Redis helpers.
 */
package com.zenvero.tech;

public class Constant {

    public static final String JIMUYI_DID_SET_KEY = "jimuyi:dids";

    public static final String JIMUYI = "jimuyi:";

    public static final String N3014 = "3014:";
}
