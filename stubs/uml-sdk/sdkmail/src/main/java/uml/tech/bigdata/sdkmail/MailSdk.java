package uml.tech.bigdata.sdkmail;

import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import java.io.File;

/**
 * Stand-in for the in-house SDK's MailSdk: sends mail through the SMTP server that the classpath
 * file mail.setting names (hutool's mail settings: host, port, from, auth, ...).
 */
public class MailSdk {

    private final MailAccount account = new MailAccount("mail.setting");

    public void sendMail(String to, String subject, String content, boolean html, File[] files) {
        MailUtil.send(account, to, subject, content, html, files);
    }
}
