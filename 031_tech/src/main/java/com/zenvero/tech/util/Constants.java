/*
 * Holds the HBase table and column family names, plus the field names that are read from each
 * parsed protocol map and written as gateway columns.
 */
package com.zenvero.tech.util;

public class Constants {
    // Hbase
    public static final String GATEWAY_TABLE = "nrmv_gateway";
    public static final String GATEWAY_FAMILY = "f";
    // protocol params
    public static final String HEX = "hex";
    public static final String TRANSFORM = "transform";
    public static final String DID = "did";
    public static final String TIME = "TIME";
    public static final String PARAMS0 = "params0";
    public static final String PARAMS1 = "params1";
    public static final String PARAMS3 = "params3";
}
