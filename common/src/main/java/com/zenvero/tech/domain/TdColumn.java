package com.zenvero.tech.domain;

import java.io.Serializable;

/**
 * A TDengine column or tag to write: its name, value and type code (1 BOOL, 2 TINYINT, 3 SMALLINT,
 * 4 INT, 5 BIGINT, 6 FLOAT, 7 DOUBLE, 8 BINARY, 9 TIMESTAMP, 10 NCHAR, 11-14 the unsigned integers,
 * 15 JSON).
 */
public class TdColumn implements Serializable {
    private final String name;
    private final Object value;
    private final int type;

    public TdColumn(String name, int type) {
        this(name, null, type);
    }

    public TdColumn(String name, Object value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
