package com.zenvero.tech.stubs.http;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside HTTP services the code calls. Each request is appended, as one JSON
 * line {time, method, path, query, body}, to the file named by the system property
 * "http.services.log"; each answer is computed from the request in the shape its caller reads.
 * <ul>
 * <li>GET /config/protocol (the protocol config service): the code-to-English-name dictionary,
 * {@code code=enName} lines, from protocol-en.properties.</li>
 * <li>GET /config/alarm (the alarm-name service): {@code code=name} lines, from
 * alarm-names.properties.</li>
 * <li>GET /conversion?lon=..&amp;lat=.. (reverse geocoding): the position as text, "lat N, lon E".</li>
 * <li>POST /image/sync (the image sync service): status "0" when the form names a fileName, else
 * "1".</li>
 * <li>POST /calculate (the job recalculation service): status "0" when the form names a did, a
 * startTime and an endTime, else "1".</li>
 * <li>POST /calcArea/calc (area calculation, port 61000): {"status":"0","message":"success"}, or
 * status "1" with the callers' under-one-minute message when endTime is less than a minute after
 * startTime (both yyyyMMddHHmmss), or with another message when either is missing or malformed.</li>
 * <li>POST /dingding/robot/send (a DingDing robot's webhook): {"errcode":0,"errmsg":"ok"} for a
 * markdown message.</li>
 * <li>POST /hn/{kind}/{accessId}/{accessPwd} (the province platform): {"resultCode":"0"} when the
 * body holds the kind's data (VMEINFO for RegVME), else "1" with errorMsg.</li>
 * <li>/nj/... (the nj platform): see {@link NjPlatform}.</li>
 * </ul>
 */
public class HttpServices {

    private static final String JSON = "application/json";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static void main(String[] args) throws IOException {
        Path log = Path.of(System.getProperty("http.services.log", "http-requests.log"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 61000), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            JSONObject record = new JSONObject(true);
            record.put("time", System.currentTimeMillis());
            record.put("method", exchange.getRequestMethod());
            record.put("path", path);
            record.put("query", exchange.getRequestURI().getRawQuery());
            record.put("body", body);
            synchronized (HttpServices.class) {
                Files.writeString(log, record.toJSONString() + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            try {
                if (path.equals("/config/protocol") || path.equals("/config/alarm")) {
                    String file = path.endsWith("protocol") ? "/protocol-en.properties" : "/alarm-names.properties";
                    try (InputStream dictionary = HttpServices.class.getResourceAsStream(file)) {
                        answer(exchange, 200, "text/plain", new String(dictionary.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } else if (path.equals("/conversion")) {
                    Map<String, String> query = new HashMap<>();
                    for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                        query.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
                    }
                    answer(exchange, 200, "text/plain", query.get("lat") + " N, " + query.get("lon") + " E");
                } else if (path.equals("/image/sync")) {
                    boolean named = body.matches("(.*&)?fileName=[^&]+.*");
                    answer(exchange, 200, JSON, named ? "{\"status\":\"0\",\"message\":\"success\"}"
                            : "{\"status\":\"1\",\"message\":\"fileName missing\"}");
                } else if (path.equals("/calculate")) {
                    boolean named = body.contains("did=") && body.contains("startTime=") && body.contains("endTime=");
                    answer(exchange, 200, JSON, named ? "{\"status\":\"0\",\"message\":\"success\"}"
                            : "{\"status\":\"1\",\"message\":\"did, startTime and endTime are needed\"}");
                } else if (path.equals("/calcArea/calc")) {
                    answer(exchange, 200, JSON, calcArea(JSONObject.parseObject(body)).toJSONString());
                } else if (path.startsWith("/hn/")) {
                    answer(exchange, 200, JSON, province(path.substring("/hn/".length()).split("/")[0], body).toJSONString());
                } else if (path.startsWith("/nj/")) {
                    answer(exchange, 200, JSON, NjPlatform.answer(path.substring("/nj/".length()),
                            body, exchange.getRequestURI().getRawQuery()));
                } else if (path.equals("/dingding/robot/send")) {
                    boolean markdown = "markdown".equals(JSONObject.parseObject(body).getString("msgtype"));
                    answer(exchange, 200, JSON, markdown ? "{\"errcode\":0,\"errmsg\":\"ok\"}"
                            : "{\"errcode\":40035,\"errmsg\":\"msgtype missing\"}");
                } else {
                    answer(exchange, 404, JSON, "{\"status\":\"404\",\"message\":\"no such service\"}");
                }
            } catch (RuntimeException e) {
                answer(exchange, 400, JSON, "{\"status\":\"400\",\"message\":\"bad request\"}");
            }
        });
        server.start();
    }

    /**
     * The province platform's answer to a report of the kind (RegVME, VehiclePos, ...): success when
     * the body holds that kind's data.
     */
    static JSONObject province(String kind, String body) {
        JSONObject response = new JSONObject(true);
        boolean holds = JSONObject.parseObject(body).containsKey(kind.equals("RegVME") ? "VMEINFO" : kind);
        response.put("resultCode", holds ? "0" : "1");
        response.put("errorMsg", holds ? "" : kind + " data missing");
        return response;
    }

    static JSONObject calcArea(JSONObject request) {
        JSONObject response = new JSONObject(true);
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(request.getString("startTime"), TIME);
            end = LocalDateTime.parse(request.getString("endTime"), TIME);
        } catch (RuntimeException e) {
            response.put("status", "1");
            response.put("message", "startTime and endTime must be yyyyMMddHHmmss");
            return response;
        }
        boolean underAMinute = Duration.between(start, end).getSeconds() < 60;
        response.put("status", underAMinute ? "1" : "0");
        response.put("message", underAMinute ? "作业时长小于1分钟" : "success");
        return response;
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
