/*
 * Keeps a running speed total and a separate count, both starting at zero. countSpeed adds to the
 * total and accumulate adds one to the count.
 */
package com.zenvero.tech.bean;

public class SpeedMsg {
    private double sumSpeed = 0;
    private long sumNumSpeed = 0;

    public void accumulate() {
        this.sumNumSpeed += 1;
    }

    public void countSpeed(Double speed) {
        // A null speed fails with NullPointerException on unboxing.
        this.sumSpeed += speed;
    }

    public double getSumSpeed() {
        return this.sumSpeed;
    }

    public void setSumSpeed(double sumSpeed) {
        this.sumSpeed = sumSpeed;
    }

    public long getSumNumSpeed() {
        return this.sumNumSpeed;
    }

    public void setSumNumSpeed(long sumNumSpeed) {
        this.sumNumSpeed = sumNumSpeed;
    }
}
