package com.zenvero.tech.uml.azkaban.hunan.consumer.pcas.bean;

import java.util.List;

/**
 * A province, city or county of pcas-code.json: its name, code and the places below it.
 */
public class ChildrenPcas {
    private String name;
    private String code;
    private List<ChildrenPcas> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<ChildrenPcas> getChildren() {
        return children;
    }

    public void setChildren(List<ChildrenPcas> children) {
        this.children = children;
    }
}
