/*
 * Bundles the state of trip tracking: a current Trip, a boolean status starting false, time,
 * mileage and idle time point values starting at zero, and a list of Trips starting empty. It
 * applies no logic; each setter replaces its value outright.
 */
package com.zenvero.tech.bean;

import java.util.ArrayList;
import java.util.List;

public class TripMsg {
    /**
     * Starts as a fresh Trip, so getTrip returns non-null until setTrip(null) is called.
     */
    private Trip trip = new Trip();
    private boolean tripStatus = false;
    private long tripTime = 0;
    private double tripMileage = 0;
    private long idleTimePoint = 0;
    private List<Trip> tripList = new ArrayList<>();

    public Trip getTrip() {
        return this.trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public boolean isTripStatus() {
        return this.tripStatus;
    }

    public void setTripStatus(boolean tripStatus) {
        this.tripStatus = tripStatus;
    }

    public long getTripTime() {
        return this.tripTime;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

    public double getTripMileage() {
        return this.tripMileage;
    }

    public void setTripMileage(double tripMileage) {
        this.tripMileage = tripMileage;
    }

    public long getIdleTimePoint() {
        return this.idleTimePoint;
    }

    public void setIdleTimePoint(long idleTimePoint) {
        this.idleTimePoint = idleTimePoint;
    }

    /**
     * Returns the list itself, so trips added through it are held here.
     */
    public List<Trip> getTripList() {
        return this.tripList;
    }

    public void setTripList(List<Trip> tripList) {
        this.tripList = tripList;
    }
}
