package com.zenvero.tech.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the environment (setting "mail.env") at the head of the jobs' mail subjects.
 */
public enum EnvCode {

    INSTANCE;

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("dev", "【开发环境】");
        NAMES.put("test", "【测试环境】");
        NAMES.put("prod", "【生产环境】");
    }

    /**
     * The environment's name, or the code itself in brackets when it is not one of dev, test, prod.
     */
    public String getName(String envCode) {
        return envCode == null ? "" : NAMES.getOrDefault(envCode, "【" + envCode + "】");
    }
}
