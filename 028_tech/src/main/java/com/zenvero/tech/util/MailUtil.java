/*
 * Sends alert emails through the shared mail sender held by App, reading the sender address and an
 * environment tag from App.props. The three-argument overload sends to Constants.MAIL_LIST and
 * prefixes the subject with that tag.
 */
package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.zenvero.tech.spark.App;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 报警邮件
 */
public class MailUtil {

    /**
     * Built once when the class loads; the tab separates the tag from the title.
     */
    private static final String env = App.props.getStr("mail.env") + '\t';

    public static void sendMail(String[] tos, String title, String content, boolean isHtml) {
        try {
            MimeMessage mimeMessage = App.mailSender.createMimeMessage();
            // true turns on multipart mode, and UTF-8 sets the charset.
            MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            mimeMessageHelper.setFrom(App.props.getStr("mail.username"));
            mimeMessageHelper.setTo(tos);
            mimeMessageHelper.setSubject(title);
            mimeMessageHelper.setText(content, isHtml);
            App.mailSender.send(mimeMessage);
        } catch (Exception e) {
            // Errors are only logged, so callers never learn that sending failed.
            StaticLog.error(e);
        }
    }

    public static void sendMail(String title, String content, boolean isHtml) {
        // For example, env "prod" and title "DB down" give the subject "prod\tDB down".
        sendMail(Constants.MAIL_LIST, env + title, content, isHtml);
    }
}
