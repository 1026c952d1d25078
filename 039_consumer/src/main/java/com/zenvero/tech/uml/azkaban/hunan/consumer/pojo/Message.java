package com.zenvero.tech.uml.azkaban.hunan.consumer.pojo;

/**
 * A message a sender sent (035 keeps them): its id and its content (JSON).
 */
public class Message {
    private String uuid;
    private String content;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
