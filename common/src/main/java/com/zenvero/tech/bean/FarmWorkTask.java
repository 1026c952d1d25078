/*
 * Holds a task's ids, times and land outline with getters and setters only, without validation or
 * parsing.
 */
package com.zenvero.tech.bean;

/**
 * A work task on a piece of land: its time and the land's outline, landPolygon, as JSON
 * {"path":["a|b",...]}.
 */
public class FarmWorkTask {
    private String taskId;
    private String landId;
    /**
     * The polygon stays as raw JSON text, so each caller must parse it itself.
     */
    private String landPolygon;
    /**
     * The start and end times are stored as given; nothing checks their format or that start comes
     * before end.
     */
    private String startTime;
    private String endTime;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getLandId() {
        return landId;
    }

    public void setLandId(String landId) {
        this.landId = landId;
    }

    public String getLandPolygon() {
        return landPolygon;
    }

    public void setLandPolygon(String landPolygon) {
        this.landPolygon = landPolygon;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
