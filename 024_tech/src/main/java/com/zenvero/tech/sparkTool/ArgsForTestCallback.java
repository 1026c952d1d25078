/*
 * Supplies the local-run arguments; its last element doubles as the usage hint.
 */
package com.zenvero.tech.sparkTool;

public interface ArgsForTestCallback {
    String[] execute();
}
