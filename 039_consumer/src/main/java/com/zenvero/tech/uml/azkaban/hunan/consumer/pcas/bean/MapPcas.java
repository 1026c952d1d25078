package com.zenvero.tech.uml.azkaban.hunan.consumer.pcas.bean;

import java.util.Map;

/**
 * A place's two-digit code and the places below it, by name.
 */
public class MapPcas {
    private String code;
    private Map<String, MapPcas> children;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, MapPcas> getChildren() {
        return children;
    }

    public void setChildren(Map<String, MapPcas> children) {
        this.children = children;
    }
}
