/*
 * Sends mail through SparkApp's mailSender. The general sendMail builds a UTF-8 multipart message
 * and logs any failure instead of throwing. The report sendMail turns repeated-data FarmBean
 * records into an HTML table, one row per record formatted from the MailFormat.txt template, and
 * sends it with a subject of environment name, fixed title and time.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.bean.FarmBean;
import com.zenvero.tech.spark.SparkApp;

import java.util.Comparator;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 邮件发送工具类,发送数据重复信息
 */
public class MailUtil {
    private static final String MAIL_TITLE = "-大数据-非道路-重复数据报警\t";

    public static void sendMail(String[] tos, String title, String content, boolean isHtml) {
        try {
            MimeMessage mimeMessage = SparkApp.mailSender.createMimeMessage();
            // The true argument selects multipart mode; UTF-8 keeps the non-ASCII subject and body
            // intact.
            MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            //邮件发送人
            mimeMessageHelper.setFrom(SparkApp.props.getStr("mail.username"));
            //邮件接收人
            mimeMessageHelper.setTo(tos);
            //邮件主题
            mimeMessageHelper.setSubject(title);
            //邮件内容
            mimeMessageHelper.setText(content, isHtml);
            //发送邮件
            SparkApp.mailSender.send(mimeMessage);
        } catch (Exception e) {
            // Failures are only logged, so a caller such as saveHbaseBatch goes on after a failed
            // mail.
            StaticLog.error(e);
        }
    }

    public static void sendMail(List<FarmBean> list, String time) {
        String ip = SparkApp.props.getStr("mail.ip");
        String s = FileUtil.readString(ResourceUtil.getResource("MailFormat.txt"), "UTF-8");
        // {IP} is replaced once up front; the template's remaining {} placeholders are filled by
        // position per row with did, repeat count, real-time count, history count, ip, did, time
        // and time.
        String line = s.replace("{IP}", ip);

        // Split on commas without trimming, so spaces around addresses stay part of them.
        String[] mailToList = SparkApp.props.getStr("mail.mailbox").split(",");

        EnvCode envCode = EnvCode.INSTANCE;

        String env = envCode.getName(SparkApp.props.getStr("mail.env"));

        // Sorts the caller's list in place by ascending totalRepeat, which must be non-null for
        // every bean; the loop below walks backward, so counts 3, 9, 5 appear as 9, 5, 3.
        CollUtil.sort(list, Comparator.comparing(FarmBean::getTotalRepeat));

        StringBuilder sb = new StringBuilder();
        sb.append("同一设备gps定位时间相同重复数据：<br/><br/>");
        sb.append("<table border=1 cellspacing=0 cellpadding=10>");
        sb.append("<thead><tr><th>设备编号</th><th align='right'>重复数据(条)</th><th align='right'>实时信息(条)</th><th align='right'>补发信息(条)</th><th align='right'>详情</th></tr></thead>");
        sb.append("<tbody>");
        for (int i = list.size() - 1; i >= 0; i--) {
            FarmBean farmBean = list.get(i);
            // A null real-time or history count is shown as "0".
            sb.append(StrUtil.format(line, farmBean.getDid(), farmBean.getTotalRepeat().toString(),
                    null == farmBean.getTotalRealTime() ? "0" : farmBean.getTotalRealTime().toString(),
                    null == farmBean.getTotalHistory() ? "0" : farmBean.getTotalHistory().toString(),
                    ip, farmBean.getDid(), time, time
            ));
        }
        sb.append("</tbody></table>");

        sendMail(mailToList, env + MAIL_TITLE + time, sb.toString(), true);
    }
}
