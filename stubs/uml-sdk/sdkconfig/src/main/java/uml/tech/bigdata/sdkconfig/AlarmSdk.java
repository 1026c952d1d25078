package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.URLUtil;
import cn.hutool.setting.dialect.Props;

/**
 * Stand-in for the in-house SDK's AlarmSdk: the names of the alarm codes, read once and only when
 * first needed from the URL (http:, file: or classpath:) as {@code code=name} lines.
 */
public class AlarmSdk {

    private final String url;
    private Props names;

    public AlarmSdk(String url) {
        this.url = url;
    }

    /**
     * The code's name, or "" when the dictionary has none.
     */
    public synchronized String getName(String code) {
        if (names == null) {
            names = new Props(URLUtil.url(url));
        }
        return names.getStr(code, "");
    }
}
