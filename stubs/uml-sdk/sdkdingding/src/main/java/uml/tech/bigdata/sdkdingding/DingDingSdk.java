package uml.tech.bigdata.sdkdingding;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.setting.dialect.Props;

/**
 * Stand-in for the in-house SDK's DingDingSdk: posts a markdown message to the DingDing robot whose
 * webhook URL the classpath file dingding.properties names (key webhook).
 */
public class DingDingSdk {

    private final String webhook = new Props("dingding.properties").getStr("webhook");

    /**
     * The robot's answer, e.g. {"errcode":0,"errmsg":"ok"}.
     */
    public String send(String title, String markdown) {
        JSONObject message = new JSONObject()
                .set("msgtype", "markdown")
                .set("markdown", new JSONObject().set("title", title).set("text", markdown));
        return HttpUtil.post(webhook, message.toString());
    }
}
