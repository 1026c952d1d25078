/*
 * An enum singleton that renders FreeMarker templates. Their text is read once, when INSTANCE is
 * first used, from the "rule" hash through SparkApp.cluster under the names electricity_ftl and
 * energy_ftl.
 */
package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.spark.SparkApp;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

/**
 * 规则转换
 */
public enum FreemarkerUtil implements Serializable {

    INSTANCE;

    Configuration cfg;

    /**
     * Templates load only here, so later changes in the hash are not seen. A blank template is
     * never registered, and process then fails for that name.
     */
    FreemarkerUtil() {
        cfg = new Configuration(Configuration.getVersion());
        new Props("application.properties");
        StringTemplateLoader stringLoader = new StringTemplateLoader();
        //耗电规则模板
        String electricityFtl = (String) SparkApp.cluster.opsForHash().get("rule", "electricity_ftl");
        if (StrUtil.isNotBlank(electricityFtl))
            stringLoader.putTemplate("electricity_ftl", electricityFtl);
        //能耗规则模板
        String energyFtl = (String) SparkApp.cluster.opsForHash().get("rule", "energy_ftl");
        if (StrUtil.isNotBlank(energyFtl))
            stringLoader.putTemplate("energy_ftl", energyFtl);

        cfg.setTemplateLoader(stringLoader);
    }

    public String process(String templateName, Map params) throws IOException, TemplateException {
        Template template = cfg.getTemplate(templateName, "utf-8");

        StringWriter writer = new StringWriter();
        template.process(params, writer);

        // Whitespace around the rendered output is trimmed before it is returned.
        return writer.toString().trim();
    }
}
