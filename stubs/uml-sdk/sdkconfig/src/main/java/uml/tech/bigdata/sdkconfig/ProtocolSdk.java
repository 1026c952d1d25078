package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.setting.dialect.Props;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the in-house SDK's ProtocolSdk. Parses the platform's text protocol
 * {@code <params0>$<params1>$<did>$<params3>$k:v,k:v,...} (e.g. {@code SUBMIT$1$did$REALTIME$TIME:..,3014:..})
 * into a map of did, params0..params3 and each k. The code-to-English-name dictionary is read, once and
 * only when first needed, from the config URL (http:, file: or classpath:) as {@code code=enName} lines.
 */
public class ProtocolSdk {

    private final String configUrl;
    private Props enNames;

    public ProtocolSdk(String configUrl) {
        this.configUrl = configUrl;
    }

    /**
     * @param cacheCore the SDK's cache setting; the stand-in reads the dictionary once and keeps it
     */
    public ProtocolSdk(String configUrl, String cacheCore) {
        this(configUrl);
    }

    public TreeMap<String, String> parseProtocolString(String protocol) {
        return parseProtocolString(protocol, true, false);
    }

    /**
     * @param includeParams whether did and params0..params3 are in the map
     * @param includeEnKey  whether each code's English name is in the map too, beside the code
     * @return an empty map when the line is not of the protocol's form
     */
    public TreeMap<String, String> parseProtocolString(String protocol, boolean includeParams, boolean includeEnKey) {
        TreeMap<String, String> map = new TreeMap<>();
        String[] fields = StrUtil.splitToArray(StrUtil.nullToEmpty(protocol), '$');
        if (fields.length < 5) {
            return map;
        }
        if (includeParams) {
            for (int i = 0; i < 4; i++) {
                map.put("params" + i, fields[i]);
            }
            map.put("did", fields[2]);
        }
        for (String item : StrUtil.splitToArray(fields[4], ',')) {
            int colon = item.indexOf(':');
            if (colon > 0) {
                String code = item.substring(0, colon);
                String value = item.substring(colon + 1);
                map.put(code, value);
                if (includeEnKey && StrUtil.isNotBlank(getEn(code))) {
                    map.put(getEn(code), value);
                }
            }
        }
        return map;
    }

    public Map<String, String> parseProtocolStringIncludeEnKey(String protocol) {
        return parseProtocolString(protocol, true, true);
    }

    /**
     * The code's English name, or "" when the dictionary has none.
     */
    public synchronized String getEn(String code) {
        if (enNames == null) {
            enNames = new Props(URLUtil.url(configUrl));
        }
        return enNames.getStr(code, "");
    }
}
