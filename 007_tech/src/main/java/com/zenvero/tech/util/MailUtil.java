/*
 * Sends a mail through the Spring mail sender held by StreamingApp, with the sender address taken
 * from its properties. The message is built as multipart UTF-8 so it can carry an HTML body. Any
 * failure while building or sending is logged and not thrown back to the caller.
 */
package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.zenvero.tech.spark.StreamingApp;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {

    /**
     * 邮件发送
     *
     * @param tos     收件人
     * @param title   标题
     * @param content 内容
     * @param isHtml  是否为html文档
     */
    public static void sendMail(String[] tos, String title, String content, boolean isHtml) {
        MimeMessage mimeMessage;
        MimeMessageHelper mimeMessageHelper;
        try {
            // 创建邮件正文
            mimeMessage = StreamingApp.mailSender.createMimeMessage();
            // The second argument asks for a multipart message; the charset makes non-ASCII
            // subjects and bodies encode as UTF-8.
            mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            mimeMessageHelper.setFrom(StreamingApp.props.getStr("mail.from"));
            mimeMessageHelper.setTo(tos);
            mimeMessageHelper.setSubject(title);
            mimeMessageHelper.setText(content, isHtml);
            StreamingApp.mailSender.send(mimeMessage);
        } catch (Exception e) {
            // Errors stop here, so a failed alert never breaks the caller's processing.
            StaticLog.error(e);
        }
    }
}
