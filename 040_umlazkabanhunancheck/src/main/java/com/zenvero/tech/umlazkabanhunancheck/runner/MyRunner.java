/*
 * Checks at startup that job areas in the farm data source match the bigdata statistics for a
 * fixed set of devices, and reports any gap. It first compares the grand totals. Only when they
 * differ does it send a DingDing alert and then drill down per device, per month and per day,
 * adding each mismatch to a text report that is mailed at the end. It runs once and returns, and
 * nothing is sent when the totals agree.
 */
package com.zenvero.tech.umlazkabanhunancheck.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;

import com.zenvero.tech.umlazkabanhunancheck.entry.StatisticsBean;
import com.zenvero.tech.umlazkabanhunancheck.mapper.bigdata.BigDataMapper;
import com.zenvero.tech.umlazkabanhunancheck.mapper.nj.NjMapper;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.sdkdingding.DingDingSdk;
import uml.tech.bigdata.sdkmail.MailSdk;

@Component
public class MyRunner implements CommandLineRunner {

    final BigDataMapper bigDataMapper;
    final NjMapper njMapper;
    final DingDingSdk dingDingSdk;
    final MailSdk mailSdk;

    /**
     * The active Spring profile, used as the prefix of the alert and mail titles. Startup fails if
     * the property is unset.
     */
    @Value("${spring.profiles.active}")
    String env;

    public MyRunner(BigDataMapper bigDataMapper, NjMapper njMapper, DingDingSdk dingDingSdk, MailSdk mailSdk) {
        this.bigDataMapper = bigDataMapper;
        this.njMapper = njMapper;
        this.dingDingSdk = dingDingSdk;
        this.mailSdk = mailSdk;
    }

    @Override
    public void run(String... args) throws Exception {
        List<String> didList = bigDataMapper.selectAllDid();
        // With no devices there is nothing to compare, and both sum queries would get an empty IN
        // list.
        if (CollUtil.isEmpty(didList)) {
            StaticLog.error("查询设备列表为空");
            return;
        }
        String farmWorkJobArea = njMapper.selectSumJobArea(didList);
        String bigDataJobArea = bigDataMapper.selectSumJobArea(didList);

        // Totals are text rounded to two decimals, so the check is an exact string match. Equal
        // totals end the run with an info log.
        if (!bigDataJobArea.equals(farmWorkJobArea)) {
            StaticLog.error("汇总面积不一致");
            String title = env + "-湖南省作业汇总校验异常";
            // The alert carries only the title. The details go in the mail sent after the loop.
            dingDingSdk.send(title, "### " + title + " \n--- \n> 异常信息请查看邮件\n");
            StringBuilder builder = new StringBuilder();
            //对比统计汇总表数据
            for (String did : didList) {
                //在farm_work表中查数据
                String farmWorkByDid = njMapper.selectJobAreaByDid(did);
                //在farm_statistics表中查数据
                String bigDataByDid = bigDataMapper.selectJobAreaByDid(did);
                // On the farm side only jobs ending before today count, and on the statistics side
                // only positive areas count.
                if (!farmWorkByDid.equals(bigDataByDid)) {
                    StaticLog.error("设备:{},汇总面积不一致", did);
                    builder.append("设备:").append(did).append(",汇总面积不一致").append(System.lineSeparator());
                    List<StatisticsBean> monthStatistics = njMapper.selectJobAreaByMonth(did);
                    //分月统计
                    for (StatisticsBean statistics : monthStatistics) {
                        // The month label from farm_work, such as farm_month_202403, is used as
                        // the statistics table to read this device's month sum from.
                        String monthJobArea = bigDataMapper.selectStatisticsByDid(statistics.getTableName(), did);
                        if (!monthJobArea.equals(statistics.getJobArea())) {
                            // Drops the 11-character prefix farm_month_, so farm_month_202403
                            // gives 202403, the yyyyMM form that selectJobAreaByDay expects.
                            String month = statistics.getTableName().substring(11);
                            StaticLog.error("设备:{},{}月汇总面积不一致", did, month);
                            builder.append("\t").append("设备:").append(did).append(",").append(month).
                                    append("月汇总面积不一致").append(System.lineSeparator());
                            //分日统计
                            List<StatisticsBean> dayJobArea = njMapper.selectJobAreaByDay(did, month);
                            // Set when any day of this month differs. If none does, a line records
                            // that the day tables agree for this month.
                            boolean flag = false;
                            for (StatisticsBean statisticsBean : dayJobArea) {
                                String day = bigDataMapper.selectStatisticsByDid(statisticsBean.getTableName(), did);
                                if (!day.equals(statisticsBean.getJobArea())) {
                                    flag = true;
                                    // Drops the 9-character prefix farm_day_, so farm_day_20240315
                                    // gives 20240315.
                                    StaticLog.error("设备:{},{}日汇总面积不一致", did, statisticsBean.getTableName().substring(9));
                                    builder.append("\t\t").append("设备:").append(did).append(",")
                                            .append(statisticsBean.getTableName().substring(9)).
                                            append("日汇总面积不一致").append(System.lineSeparator());
                                }
                            }
                            if (!flag) {
                                StaticLog.warn("设备:{},{}月中日表汇总面积一致", did, month);
                                builder.append("\t\t").append("设备:").append(did).append(",").append(month).
                                        append("月中日汇总面积一致").append(System.lineSeparator());
                            }
                        }
                    }
                }
            }
            // An empty report means the totals differed but no per-device check found a gap, so
            // the mail lists the device ids instead.
            if (builder.length() > 0) {
                mailSdk.sendMail("alerts@mail.example", env + "-湖南省农机作业面积汇总异常", builder.toString(), false,
                        new File[0]);
            } else {
                mailSdk.sendMail("alerts@mail.example", env + "-湖南省农机作业面积汇总异常",
                        "无异常信息,设备列表为:\n" + JSONUtil.toJsonPrettyStr(didList), false, new File[0]);
            }
        } else {
            StaticLog.info("{}-设备校验正常,无异常作业面积汇总", env);
        }
    }
}
