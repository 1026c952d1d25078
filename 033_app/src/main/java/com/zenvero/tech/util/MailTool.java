package com.zenvero.tech.util;

import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.zenvero.tech.app.SparkApp;

import java.util.Arrays;

/**
 * Mails the job's problems to mail.mailbox (comma-separated) through the mail.* server, the subject
 * led by mail.env. (021's MailTool takes its recipients from 021's Constants, which cannot stand on
 * one classpath with 010's.)
 */
public enum MailTool {
    INSTANCE;

    private final MailAccount account = new MailAccount();

    MailTool() {
        account.setHost(SparkApp.props.getStr("mail.host"));
        account.setPort(SparkApp.props.getInt("mail.port"));
        account.setAuth(SparkApp.props.getBool("mail.auth"));
        account.setFrom(SparkApp.props.getStr("mail.from"));
    }

    public void sendMail(String title, String content, boolean isHtml) {
        MailUtil.send(account, Arrays.asList(SparkApp.props.getStr("mail.mailbox").split(",")),
                SparkApp.props.getStr("mail.env") + "----" + title, content, isHtml);
    }
}
