/*
 * Holds shared string constants: record field names, numeric-coded field keys (latitude, longitude
 * and GGA type among them), the digit strings 0 to 4, an NA marker and three key groups kept as
 * arrays.
 */
package com.zenvero.tech.util;

/**
 * 数据计算字典
 */
public class Constants {

	public static final String DID = "did";

	public static final String TIME = "TIME";

	public static final String DATE_TYPE = "DATE_TYPE";

	public static final String PARAMS3 = "params3";
	// 纬度
	public static final String K2601 = "2601";
	// 经度
	public static final String K2602 = "2602";
	// GGA类型
	public static final String K2603 = "2603";

	public static final String REALTIME = "REALTIME";

	public static final String K4031 = "4031";

	public static final String K3014 = "3014";

	public static final String K4040 = "4040";

	public static final String K4193 = "4193";

	public static final String K4025 = "4025";

	public static final String K4026 = "4026";

	public static final String N0 = "0";

	public static final String N1 = "1";

	public static final String N2 = "2";

	public static final String N3 = "3";

	public static final String N4 = "4";

	public static final String[] REMOVE_KEY = {"6037", "6038", "2802", "2804", "2806", "2808", "2810"};

	/**
	 * Holds the longitude and GGA type keys but not the latitude key 2601.
	 */
	public static final String[] REMOVE_GPS_KEY = {"2602", "2603"};

	/**
	 * Seven keys, written as strings like the single constants above.
	 */
	public static final String[] WORK_STATUS_KEY = {"4101","4108","4163","4174","4175","4319","2205"};


	public static final String NA = "NA";
}
