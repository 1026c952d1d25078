package com.zenvero.tech.domain;

import java.io.Serializable;

/**
 * One row of TDengine's DESC of a super table: field, type, length and note (TAG for a tag).
 */
public class TdDesc implements Serializable {
    private final String field;
    private final String type;
    private final Integer length;
    private final String note;

    public TdDesc(String field, String type, int length, String note) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public Integer getLength() {
        return length;
    }

    public String getNote() {
        return note;
    }
}
