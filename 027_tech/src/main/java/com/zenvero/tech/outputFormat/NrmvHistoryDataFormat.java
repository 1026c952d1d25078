package com.zenvero.tech.outputFormat;

/**
 * HistoryDataFormat's layout, for /spark/nrmv_history/, which 010 reads back as "did_yyyyMMdd" lines.
 */
public class NrmvHistoryDataFormat extends HistoryDataFormat {
}
