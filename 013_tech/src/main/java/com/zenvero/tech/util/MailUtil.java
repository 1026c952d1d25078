/*
 * Sends notification mail through the mail sender and properties held statically on StreamingApp,
 * so both must be set before these methods are used. sendErrorMail and sendNewDidMail turn the
 * configured mail.env code into an environment name through EnvCode and split a comma-separated
 * recipient property. They then pass an HTML subject and body to sendMail. Exceptions raised
 * inside sendMail are logged and swallowed, so a failed send does not reach the caller.
 */
package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.zenvero.tech.spark.StreamingApp;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {


    /**
     * Builds the message from the mail.username sender address and sends it; any failure,
     * including an unset sender, is only logged.
     */
    public static void sendMail(String[] tos, String title, String content, boolean isHtml) {
        try {
            MimeMessage mimeMessage = StreamingApp.mailSender.createMimeMessage();
            // The true flag makes the message multipart, and UTF-8 keeps non-ASCII subjects and
            // bodies intact.
            MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            mimeMessageHelper.setFrom(StreamingApp.props.getStr("mail.username"));
            mimeMessageHelper.setTo(tos);
            mimeMessageHelper.setSubject(title);
            mimeMessageHelper.setText(content, isHtml);
            StreamingApp.mailSender.send(mimeMessage);
        } catch (Exception e) {
            StaticLog.error(e);
        }
    }

    public static void sendErrorMail(String dayTime, String error) {
        // Errors containing the tag-binding text are skipped, while a null error still sends mail
        // with "null" in the body.
        if (error == null || !error.contains("failed to bind table name and corresponding tags")) {
            EnvCode envCode = EnvCode.INSTANCE;
            String env = envCode.getName(StreamingApp.props.getStr("mail.env"));
            String[] mailToList = StreamingApp.props.getStr("mail.mailbox").split(",");
            sendMail(
                    mailToList,
                    dayTime + ":  " + env + "环境-stream-to-tdengine写入报错~",
                    dayTime + ": " + env + "环境  stream-to-tdengine项目写入报错~"
                            + "<br/><br/> error: " + error,
                    true
            );
        }
    }

    public static void sendNewDidMail(String dayTime, String did) {
        EnvCode envCode = EnvCode.INSTANCE;
        String env = envCode.getName(StreamingApp.props.getStr("mail.env"));
        // Reads mail.mailbox2, a recipient list separate from the error mails' mail.mailbox.
        String[] mailToList = StreamingApp.props.getStr("mail.mailbox2").split(",");
        sendMail(
                mailToList,
                dayTime + ":  " + env + "环境-stream-to-tdengine did无对应vin关系~",
                dayTime + ": " + env + "环境  stream-to-tdengine项目did无对应vin关系~"
                        + "<br/><br/> did:" + did,
                true
        );
    }
}
