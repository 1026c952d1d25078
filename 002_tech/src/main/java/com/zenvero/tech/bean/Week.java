package com.zenvero.tech.bean;

/**
 * A device's week: the month's figures (the week table has no lastGpsTime column).
 */
public class Week extends Month {
}
