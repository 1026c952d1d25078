/*
 * Defines the string constant "prefix" for use as a configuration key.
 */
package com.zenvero.tech.util;

public class Constants {

    public static final String PREFIX = "prefix";

}
