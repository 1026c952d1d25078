package com.zenvero.tech.bean;

/**
 * A device's year: the same figures as a month.
 */
public class Year extends Month {
}
