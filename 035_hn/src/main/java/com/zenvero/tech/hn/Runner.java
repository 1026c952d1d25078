/*
 * Runs once at startup. It posts to the configured terminal-info URL, parses the response body as
 * a JSON array and logs each element on its own line.
 */
package com.zenvero.tech.hn;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class Runner implements CommandLineRunner {
    /**
     * Instance logger; LogFactory.get() names it after the calling class.
     */
    Log log = LogFactory.get();

    @Value("${nj.terminal.info}")
    private String njUrl;

    @Override
    public void run(String... args) throws Exception {
        // Sends a POST with no body or extra headers. Nothing checks the status code, so an error
        // page still reaches the parse step.
        HttpResponse execute = HttpRequest.post(njUrl).execute();
        String response = execute.body();
        // parseArray throws if the body is not a JSON array, and that exception propagates out of
        // run during startup.
        JSONArray objects = JSONUtil.parseArray(response);
        objects.forEach(o -> log.info("{}", o));

    }
}
