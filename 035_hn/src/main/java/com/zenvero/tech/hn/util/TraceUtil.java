/*
 * Loads device trace points for a time window from the time-series source and turns each stored
 * protocol string into a key-value map with the shared ProtocolSdk in Constants. getTrace returns
 * every point in the window, getNearTrace returns only the newest by column 3014, and
 * getTraceCount returns just the count. The list methods rethrow failures, while the count returns
 * 0 on failure, so a 0 can mean either no points or an error.
 */
package com.zenvero.tech.hn.util;

import com.zenvero.tech.hn.mapper.TaoSMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TraceUtil {
    private final TaoSMapper taoSMapper;

    public TraceUtil(TaoSMapper taoSMapper) {
        this.taoSMapper = taoSMapper;
    }

    public List<Map<String, String>> getTrace(String did, String jobStartTime, String jobEndTime){
        List<Map<String, String>> traceList = new ArrayList<>();
        // Any failure is rethrown as an unchecked exception; no partial list is returned.
        try {
            // The query has no ORDER BY, so points come in whatever order the store returns them.
            List<String> protocolList = taoSMapper.selectDPByDid(did, jobStartTime, jobEndTime);
            for (String protocol : protocolList) {
                traceList.add(Constants.protocolSdk.parseProtocolStringIncludeEnKey(protocol));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load trace for device " + did, e);
        }
        return traceList;
    }

    public int getTraceCount(String did, String jobStartTime, String jobEndTime){
        // Stays 0 if the query throws, because the exception is only printed.
        int res = 0;
        try {
            res = taoSMapper.selectCountByDid(did, jobStartTime, jobEndTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public List<Map<String, String>> getNearTrace(String did, String jobStartTime, String jobEndTime){
        List<Map<String, String>> traceList = new ArrayList<>();
        try {
            // At most one row comes back because of limit 1, and an empty window gives an empty
            // list.
            List<String> protocolList = taoSMapper.selectNearTraceByDid(did, jobStartTime, jobEndTime);
            for (String protocol : protocolList) {
                traceList.add(Constants.protocolSdk.parseProtocolStringIncludeEnKey(protocol));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load latest trace for device " + did, e);
        }
        return traceList;
    }
}
