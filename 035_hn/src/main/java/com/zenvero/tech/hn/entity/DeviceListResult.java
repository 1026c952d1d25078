package com.zenvero.tech.hn.entity;

import java.util.List;

/**
 * The nj platform's answer listing the registered devices.
 */
public class DeviceListResult {
    private List<String> data;

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
