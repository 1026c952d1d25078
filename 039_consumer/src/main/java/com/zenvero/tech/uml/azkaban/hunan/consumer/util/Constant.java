package com.zenvero.tech.uml.azkaban.hunan.consumer.util;

import cn.hutool.setting.yaml.YamlUtil;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;

/**
 * The protocol parser (its dictionary from the config.url setting) and the mail sender (mail.setting).
 */
public class Constant {
    public static ProtocolSdk protocolSdk = new ProtocolSdk(YamlUtil.loadByPath("application.yml").getByPath("config.url"));
    public static MailSdk mailSdk = new MailSdk();
}
