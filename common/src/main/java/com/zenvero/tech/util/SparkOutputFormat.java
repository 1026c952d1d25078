package com.zenvero.tech.util;

/**
 * The statistics jobs' backup format under the name 023 imports it by.
 */
public class SparkOutputFormat extends com.zenvero.tech.sparkUtil.SparkOutputFormat {
}
