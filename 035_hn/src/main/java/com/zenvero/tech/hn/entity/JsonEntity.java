package com.zenvero.tech.hn.entity;

/**
 * A message received, as stored: its id, its content (JSON) and the account that sent it.
 */
public class JsonEntity {
    private String id;
    private String data;
    private String accessId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }
}
