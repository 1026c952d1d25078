/*
 * Sends notification mail through one shared account, built from application.properties when the
 * INSTANCE constant is first initialised; sendMail tags each subject with the configured
 * environment.
 */
package com.zenvero.tech.util;

import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;
import cn.hutool.setting.dialect.Props;

public enum MailTool {
    INSTANCE;

    private MailAccount account;
    private String env ;

    MailTool(){
        Props props = new Props("application.properties");

        account = new MailAccount();
        account.setHost(props.getStr("mail.host"));
        account.setPort(props.getInt("mail.port"));
        account.setAuth(props.getBool("mail.auth"));
        account.setSslEnable(props.getBool("mail.ssl"));
        account.setPass(props.getStr("mail.password"));
        account.setFrom(props.getStr("mail.from"));
        // The login user is the sender address, so mail.from must also be the account name.
        account.setUser(props.getStr("mail.from"));

        // Subject prefix: mail.env "test" turns title "Disk" into "test----Disk".
        this.env = props.getStr("mail.env")+"----";
    }

    public void sendMail(String title,String content,boolean isHtml){
        MailUtil.send(this.account, Constants.MAIL_LIST,env+title, content,isHtml);
    }
}
