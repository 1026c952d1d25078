/*
 * An empty public class with no fields, methods or constructors.
 */
package com.zenvero.tech.calculate;

public class OldCode {
}
