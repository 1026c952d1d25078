package com.zenvero.tech.stubs.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Part of the http-services stand-in: the nj (farm machinery) platform's terminal registry, kept in
 * memory. POST register (a terminal's JSON) answers "注册成功"; POST getTerminalInfo (form TerminalNos)
 * the registered terminal as a one-element list; POST editCooperative and editInfo update it and
 * answer "申请成功" and "修改成功"; POST getAll {"data":[terminal numbers]}; GET
 * getTerminalByOrg?countyId=..&amp;manufacturerId=.. the terminals registered in that county (the
 * counties' ids: nj-counties.properties); POST terminalInfo all the registered terminals.
 */
final class NjPlatform {

    private static final Map<String, JSONObject> TERMINALS = new LinkedHashMap<>();
    private static final Properties COUNTIES = new Properties();

    static {
        try (InputStream in = NjPlatform.class.getResourceAsStream("/nj-counties.properties")) {
            COUNTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private NjPlatform() {
    }

    static synchronized String answer(String service, String body, String query) {
        switch (service) {
            case "register": {
                JSONObject terminal = JSONObject.parseObject(body);
                String number = field(terminal, "terminalNo");
                if (number == null) {
                    return "注册失败：终端编号为空";
                }
                TERMINALS.put(number, terminal);
                return "注册成功";
            }
            case "getTerminalInfo": {
                JSONObject terminal = TERMINALS.get(form(body).get("TerminalNos"));
                JSONArray list = new JSONArray();
                if (terminal != null) {
                    JSONObject info = new JSONObject(true);
                    info.put("TerminalNo", field(terminal, "terminalNo"));
                    info.put("TerminalModel", field(terminal, "terminalModel"));
                    info.put("VehicleNumber", field(terminal, "vehicleNo"));
                    info.put("VehicleCategory", field(terminal, "vehicleType"));
                    info.put("VehicleModel", field(terminal, "vehicleModel"));
                    info.put("Province", field(terminal, "provinceName"));
                    info.put("City", field(terminal, "cityName"));
                    info.put("District", field(terminal, "countyName"));
                    info.put("Town", field(terminal, "town"));
                    info.put("Cooperative", field(terminal, "cooperationName"));
                    info.put("OwnerName", field(terminal, "ownerName"));
                    info.put("OwnerPhone", field(terminal, "ownerPhone"));
                    list.add(info);
                }
                return list.toJSONString();
            }
            case "editCooperative": {
                JSONObject edit = JSONObject.parseObject(body);
                JSONObject terminal = TERMINALS.get(edit.getString("terminal"));
                if (terminal == null) {
                    return "申请失败：终端未注册";
                }
                edit.getJSONObject("cooper").forEach((name, value) -> set(terminal, name, value));
                return "申请成功";
            }
            case "editInfo": {
                JSONObject edit = JSONObject.parseObject(body);
                JSONObject terminal = TERMINALS.get(edit.getString("terminal"));
                if (terminal == null) {
                    return "修改失败：终端未注册";
                }
                set(terminal, "ownerName", edit.getString("ownerName"));
                set(terminal, "ownerPhone", edit.getString("ownerPhone"));
                set(terminal, "vehicleNo", edit.getString("VehicleNumber"));
                set(terminal, "vehicleType", edit.getString("VehicleCategory"));
                set(terminal, "vehicleModel", edit.getString("VehicleModel"));
                return "修改成功";
            }
            case "getAll":
                return new JSONObject().fluentPut("data", TERMINALS.keySet()).toJSONString();
            case "getTerminalByOrg": {
                String county = COUNTIES.getProperty(form(query).get("countyId"));
                JSONArray numbers = new JSONArray();
                TERMINALS.forEach((number, terminal) -> {
                    if (county != null && county.equals(field(terminal, "countyName"))) {
                        numbers.add(number);
                    }
                });
                return numbers.toJSONString();
            }
            case "terminalInfo":
                return new JSONArray(new java.util.ArrayList<>(TERMINALS.values())).toJSONString();
            default:
                return "{\"message\":\"no such service\"}";
        }
    }

    /**
     * A field of the terminal's JSON, its name in any case.
     */
    private static String field(JSONObject terminal, String name) {
        for (Map.Entry<String, Object> entry : terminal.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    private static void set(JSONObject terminal, String name, Object value) {
        terminal.keySet().removeIf(key -> key.equalsIgnoreCase(name));
        terminal.put(name, value);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
