/*
 * Builds Excel reports from lists of Day records and emails them as attachments. Both public
 * senders fill an XSSFWorkbook, write it to a local file named from the time and environment, then
 * pass that file to sendMail, which wraps it in a multipart UTF-8 message and sends it through
 * SparkApp.mailSender. The static fields are read from SparkApp.props when the class loads, so
 * those properties must be available before the first call. Mail errors are logged and swallowed,
 * so callers never see a send failure.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.bean.Day;
import com.zenvero.tech.spark.SparkApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {

  /**
   * Subjects are built as env + title + time, and the same string is also used as the body; the
   * surrounding tabs separate the parts.
   */
  private static final String REPEAT_MAIL_TITLE = "\t大数据-新能源-重复数据报警\t";
  private static final String TERM_MAIL_TITLE = "\t大数据-新能源-登入登出次数 top50\t";
  /**
   * Recipient list taken from a comma-separated property, so "a@x,b@y" yields two addresses.
   */
  private static final String[] mailToList = SparkApp.props.getStr("mail.mailbox").split(",");
  /**
   * Display name of the configured environment, used as a prefix in both subjects and attachment
   * file names.
   */
  private static final String env = EnvCode.INSTANCE.getName(SparkApp.props.getStr("mail.env"));

  /**
   * Sends one message to all addresses in tos with any given attachments; every exception is
   * caught and logged here, so a failed send does not reach the caller.
   */
  private static void sendMail(String[] tos, String title, String content,
      boolean isHtml, File... files) {
    try {
      MimeMessage mimeMessage = SparkApp.mailSender.createMimeMessage();
      // The second argument enables multipart mode, which addAttachment requires.
      MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
      //发送者
      mimeMessageHelper.setFrom(SparkApp.props.getStr("mail.username"));
      //接收者
      mimeMessageHelper.setTo(tos);
      mimeMessageHelper.setSubject(title);
      //isHtml 为 true 时按 HTML 解析
      mimeMessageHelper.setText(content, isHtml);
      if (files != null) {
        for (File file : files) {
          // File names are Base64-encoded as MIME words so the non-ASCII report names reach mail
          // clients intact.
          mimeMessageHelper.addAttachment(MimeUtility.encodeWord(file.getName(), "UTF-8", "B"), new FileSystemResource(file));
        }
      }
      SparkApp.mailSender.send(mimeMessage);
    } catch (Exception e) {
      StaticLog.error(e);
    }
  }


  /**
   * Sorts the given list in place by repeat count, highest first, so the caller's list order
   * changes. It then writes one row per device with a link to a details page and mails the
   * workbook.
   */
  public static void sendRepeatMail(List<Day> dayBeans, String time) throws IOException {
    String ip = SparkApp.props.getStr("mail.ip");
    // Link template; StrUtil.format fills its {} placeholders in order with the ip, the
    // URL-encoded device id, and the time twice.
    String msg = FileUtil.readString(ResourceUtil.getResource("MailFormat.txt"), "UTF-8");
    CollUtil.sort(dayBeans, (o1, o2) -> o2.getTotalRepeat().compareTo(o1.getTotalRepeat()));
    //POI构建xlsx文档
    XSSFWorkbook workbook = new XSSFWorkbook();
    XSSFSheet sheet = workbook.createSheet();
    // POI widths are in 1/256ths of a character, so 20 * 256 is about 20 characters wide.
    sheet.setColumnWidth(0, 20 * 256);
    sheet.setColumnWidth(1, 12 * 256);
    sheet.setColumnWidth(2, 12 * 256);
    sheet.setColumnWidth(3, 12 * 256);
    sheet.setColumnWidth(4, 10 * 256);
    XSSFCellStyle headStyle = workbook.createCellStyle();
    headStyle.setAlignment(HorizontalAlignment.GENERAL);

    XSSFRow row = sheet.createRow(0);
    XSSFCell cell = row.createCell(0);
    cell.setCellValue("设备编号");
    cell.setCellStyle(headStyle);
    cell = row.createCell(1);
    cell.setCellValue("重复数据(条)");
    cell.setCellStyle(headStyle);
    cell = row.createCell(2);
    cell.setCellValue("实时信息(条)");
    cell.setCellStyle(headStyle);
    cell = row.createCell(3);
    cell.setCellValue("补发信息(条)");
    cell.setCellStyle(headStyle);
    cell = row.createCell(4);
    cell.setCellValue("详情");
    cell.setCellStyle(headStyle);

    XSSFCellStyle hLinkStyle = workbook.createCellStyle();
    XSSFFont hLinkFont = workbook.createFont();
    hLinkFont.setUnderline(Font.U_SINGLE);
    hLinkFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
    hLinkStyle.setFont(hLinkFont);
    hLinkStyle.setAlignment(HorizontalAlignment.GENERAL);
    XSSFCreationHelper creationHelper = workbook.getCreationHelper();

    for (int i = 0; i < dayBeans.size(); i++) {
      Day dayBean = dayBeans.get(i);
      String did = dayBean.getDid();
      // Missing counts are written as 0 so each data cell gets a number.
      int totalRealtime = null == dayBean.getTotalRealtime() ? 0 : dayBean.getTotalRealtime();
      int totalHistory = null == dayBean.getTotalHistory() ? 0 : dayBean.getTotalHistory();
      int totalRepeat = null == dayBean.getTotalRepeat() ? 0 : dayBean.getTotalRepeat();
      // Data rows start at 1 because row 0 holds the header.
      row = sheet.createRow(i + 1);
      cell = row.createCell(0);
      cell.setCellValue(did);
      cell = row.createCell(1);
      cell.setCellValue(totalRepeat);
      cell = row.createCell(2);
      cell.setCellValue(totalRealtime);
      cell = row.createCell(3);
      cell.setCellValue(totalHistory);
      cell = row.createCell(4);
      XSSFHyperlink link = (XSSFHyperlink) creationHelper.createHyperlink(HyperlinkType.URL);
      link.setAddress(StrUtil.format(msg, ip, URLEncoder.encode(did, "utf-8"), time, time));
      cell.setHyperlink(link);
      cell.setCellStyle(hLinkStyle);
      cell.setCellValue("详情");
    }
    // Written relative to the working directory; the same time and environment give the same name,
    // so an earlier file is overwritten.
    File file = new File(time + "-" + env + "-重复数据统计表.xlsx");
    try (FileOutputStream fos = new FileOutputStream(file)) {
      workbook.write(fos);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Closes the workbook whether or not the write succeeded; a write failure is rethrown and no
      // mail is sent.
      workbook.close();
    }

    sendMail(mailToList, env + REPEAT_MAIL_TITLE + time, env + REPEAT_MAIL_TITLE + time, true, file);
    //退出时删除文件
    file.deleteOnExit();
  }

  /**
   * Adds one sheet per non-empty list. When both lists are empty or null, no file is written and
   * no mail is sent.
   */
  public static void sendTermMail(List<Day> termInList, List<Day> termOutList, String time) {
    XSSFWorkbook workbook = new XSSFWorkbook();
    if (CollUtil.isNotEmpty(termInList)) {
      saveListToSheet(termInList, workbook, true);
    }
    if (CollUtil.isNotEmpty(termOutList)) {
      saveListToSheet(termOutList, workbook, false);
    }
    if (CollUtil.isNotEmpty(termInList) || CollUtil.isNotEmpty(termOutList)) {
      File file = new File(time + "-" + env + "-登入登出次数统计表.xlsx");
      try (FileOutputStream fos = new FileOutputStream(file)) {
        workbook.write(fos);
        workbook.close();
      } catch (IOException e) {
        e.printStackTrace();
        // A write failure skips the mail entirely.
        return;
      }
      sendMail(mailToList, env + TERM_MAIL_TITLE + time, env + TERM_MAIL_TITLE + time, true, file);
      //退出时删除文件
      file.deleteOnExit();
    }
  }

  /**
   * tag selects the layout: column 1 holds the count the sheet is ranked by, and column 2 holds
   * the other count. For example, with tag false, termin 3 and termout 7, the row becomes did, 7,
   * 3.
   */
  private static void saveListToSheet(List<Day> dayList, XSSFWorkbook workbook, boolean tag) {
    String sheetName = tag ? "今日登入次数前50" : "今日登出次数前50";
    String cellName1 = tag ? "登入次数" : "登出次数";
    String cellName2 = tag ? "登出次数" : "登入次数";
    // The sheet names differ by tag, so each flag value can be used at most once per workbook.
    XSSFSheet sheet = workbook.createSheet(sheetName);
    sheet.setColumnWidth(0, 20 * 256);
    sheet.setColumnWidth(1, 12 * 256);
    XSSFCellStyle headStyle = workbook.createCellStyle();
    headStyle.setAlignment(HorizontalAlignment.GENERAL);

    XSSFRow row = sheet.createRow(0);
    XSSFCell cell = row.createCell(0);
    cell.setCellValue("设备编号");
    cell.setCellStyle(headStyle);
    cell = row.createCell(1);
    cell.setCellValue(cellName1);
    cell.setCellStyle(headStyle);
    cell = row.createCell(2);
    cell.setCellValue(cellName2);
    cell.setCellStyle(headStyle);

    for (int i = 0; i < dayList.size(); i++) {
      Day day = dayList.get(i);
      String did = day.getDid();
      Integer totalTermin = day.getTotalTermin();
      // Null login or logout counts are written as 0.
      if (null == totalTermin) {
        totalTermin = 0;
      }
      Integer totalTermout = day.getTotalTermout();
      if (null == totalTermout) {
        totalTermout = 0;
      }
      row = sheet.createRow(i + 1);
      cell = row.createCell(0);
      cell.setCellValue(did);
      cell = row.createCell(1);
      cell.setCellValue(tag ? totalTermin : totalTermout);
      cell = row.createCell(2);
      cell.setCellValue(tag ? totalTermout : totalTermin);
    }
  }
}
