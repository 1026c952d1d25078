package com.zenvero.tech.bean;

import cn.hutool.core.date.DateTime;

/**
 * A stretch of time, e.g. the part of a work run that falls in one day.
 */
public class TimeSegment {
    private final DateTime startTime;
    private final DateTime endTime;

    public TimeSegment(DateTime startTime, DateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }
}
