/*
 * Turns job messages into farm-work rows and HBase work-point records, and later recomputes day,
 * week, month, year and overall report statistics for the devices and days it touched.
 * processMessage parses the JSON into maps. processMap fills a FarmWork and an HBase column map
 * through Transform, then inserts or updates the row by did and job end time, and records
 * "did_yyyyMMdd" in updateStatisticsSet. updateStatistics reads that set, so it must run after
 * processing; within this class the set is only added to and never cleared. updateWorkInfo
 * refreshes the same reports for a single record.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.njMapper.NrmvMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.FarmWork;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.UpdateBean;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.service.BigDataService;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.HbaseUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.Transform;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JobProcess implements MyProcess {

    NrmvMapper nrmvMapper;
    BigDataService bigDataService;
    ObjectMapper objectMapper;
    HbaseUtil hbaseUtil;
    /**
     * Holds keys of the form did_yyyyMMdd, built from the first eight characters of the job end
     * time; processMap fills it and updateStatistics reads it. Because it is a set, several jobs
     * for one device on one day give a single entry.
     */
    Set<String> updateStatisticsSet;

    public static final String T_VEHICLE_JOB = "t_vehicle_job";

    public JobProcess(NrmvMapper nrmvMapper, BigDataService bigDataService, ObjectMapper objectMapper, HbaseUtil hbaseUtil) {
        this.nrmvMapper = nrmvMapper;
        this.bigDataService = bigDataService;
        this.objectMapper = objectMapper;
        this.hbaseUtil = hbaseUtil;
        updateStatisticsSet = new HashSet<>();
    }

    public void processMap(Map<String, String> map) throws RuntimeException, IOException {
        FarmWork farmWork = new FarmWork();
        // Set before the map's fields are applied.
        farmWork.setImpeachFlag(1);
        Map<String, String> putMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The did and the job start and end times used below come only from what Transform
            // puts into farmWork here.
            Transform.transformData(entry, farmWork, putMap);
        }

        // The raw input map is also kept, serialized as JSON, in the hunanMsg column next to the
        // transformed fields.
        putMap.put("hunanMsg", objectMapper.writeValueAsString(map));
        String did = farmWork.getDid();
        String jobEndTime = farmWork.getJobEndTime();
        String jobStartTime = farmWork.getJobStartTime();
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(jobEndTime) && StrUtil.isNotBlank(jobStartTime)) {
            // Existence is checked by did and jobEndTime only. An existing row is updated and gets
            // no UUID column in HBase.
            boolean isExist = nrmvMapper.selectWorkMessage(did, jobEndTime);
            if (isExist) {
                StaticLog.warn("作业地块信息已经存在,作业信息:{},更新地块", objectMapper.writeValueAsString(farmWork));
                nrmvMapper.updateFarmWork(farmWork);
            } else {
                // New rows get a random id, which is also written to HBase as the UUID column.
                String id = UUID.randomUUID().toString();
                farmWork.setId(id);
                nrmvMapper.insertFarmWork(farmWork);
                putMap.put("UUID", id);
            }
            //更新作业点hbase表
            hbaseUtil.appendData(HbaseUtil.SaveDataEnum.WORK, did
                    + "_" + jobEndTime, putMap);
            // With jobEndTime "20180315093000" and did "dev1" the key is "dev1_20180315". A value
            // shorter than eight characters throws here, after the database and HBase writes have
            // already happened.
            updateStatisticsSet.add(did + "_" + jobEndTime.substring(0, 8));
        }
    }

    @Override
    public void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException {
        String content = message.getContent();
        // Blank content returns early, and the message is not added to deleteList.
        if (!StrUtil.isNotBlank(content)) {
            return;
        }
        List<Map<String, String>> maps = objectMapper.readValue(content,
                new TypeReference<List<Map<String, String>>>() {
                });
        for (Map<String, String> map : maps) {
            processMap(map);
        }
        // Reached only if every map succeeded. An exception from any map propagates and keeps the
        // uuid out, while writes already made for earlier maps remain.
        deleteList.add(message.getUuid());
    }

    @Override
    public String getTableName() {
        return T_VEHICLE_JOB;
    }

    /**
     * For each entry it queries and writes the day report right away, then gathers week, month,
     * year and overall queries into sets and runs each set afterwards, with every query in its own
     * try block.
     */
    public void updateStatistics() {
        if (updateStatisticsSet.isEmpty()) {
            return;
        }
        int size = updateStatisticsSet.size();
        Set<UpdateBean> weekDidSet = new HashSet<>(size);
        Set<UpdateBean> monthDidSet = new HashSet<>(size);
        Set<UpdateBean> yearDidSet = new HashSet<>(size);
        Set<UpdateBean> allDidSet = new HashSet<>(size);
        // today is read once, so every end-day cap in this call uses the same date.
        DateTime today = new DateTime();
        String todayStr = today.toString(DatePattern.PURE_DATE_FORMAT);
        for (String didAndDay : updateStatisticsSet) {
            // split[0] is taken as the did and split[1] as the yyyyMMdd day.
            String[] split = didAndDay.split("_");
            String did = split[0];
            String dayTime = split[1];
            DateTime jobEndDate = new DateTime(dayTime, DatePattern.PURE_DATE_FORMAT);
            // Days on or before 20170701 are logged and skipped.
            if (!jobEndDate.isAfter(DateUtil.parse("20170701", "yyyyMMdd"))) {
                StaticLog.info("work-alter作业段结束时间异常,did:" + did + ",jobEndDay:" + dayTime);
                continue;
            }
            // Both strings are yyyyMMdd, so string order matches date order; today and later days
            // are skipped, leaving only past days.
            if (dayTime.compareTo(todayStr) >= 0) {
                continue;
            }
            UpdateBean resultBean;
            try {
                UpdateBean selectBean = new UpdateBean();
                selectBean.setDid(did);
                // The day range runs from the day to the next day, e.g. 20180315 to 20180316.
                String endDay = DateUtil.offset(jobEndDate, DateField.DAY_OF_YEAR, 1).toString(DatePattern.PURE_DATE_FORMAT);
                selectBean.setStartDay(dayTime);
                selectBean.setEndDay(endDay);
                //地块_日统计
                resultBean = nrmvMapper.selectTotalStatus(selectBean);
                bigDataService.updateReport("farm_day_" + dayTime,
                        did, resultBean);
            } catch (Exception e) {
                StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
                continue;
            }
            UpdateBean selectBean = new UpdateBean();
            selectBean.setDid(did);
            selectBean.setStartDay(DateUtil.beginOfWeek(jobEndDate).toString(DatePattern.PURE_DATE_FORMAT));
            // The end is the day after the end of the week; if that is later than now, today is
            // used instead, so no range runs past the current date.
            DateTime weekEndDate = DateUtil.endOfWeek(jobEndDate).offset(DateField.DAY_OF_YEAR, 1);
            if (weekEndDate.isAfter(today)) {
                selectBean.setEndDay(todayStr);
            } else {
                selectBean.setEndDay(weekEndDate.toString(DatePattern.PURE_DATE_FORMAT));
            }
            weekDidSet.add(selectBean);
            selectBean = new UpdateBean();
            selectBean.setDid(did);
            selectBean.setStartDay(DateUtil.beginOfMonth(jobEndDate).toString(DatePattern.PURE_DATE_FORMAT));
            // For 20180315 the month range is 20180301 to 20180401, or to today's date if April 1
            // has not yet fully passed.
            DateTime monthEndDate = DateUtil.endOfMonth(jobEndDate).offset(DateField.DAY_OF_YEAR, 1);
            if (monthEndDate.isAfter(today)) {
                selectBean.setEndDay(todayStr);
            } else {
                selectBean.setEndDay(monthEndDate.toString(DatePattern.PURE_DATE_FORMAT));
            }
            monthDidSet.add(selectBean);
            selectBean = new UpdateBean();
            selectBean.setDid(did);
            selectBean.setStartDay(DateUtil.beginOfYear(jobEndDate).toString(DatePattern.PURE_DATE_FORMAT));
            DateTime yearEndDate = DateUtil.endOfYear(jobEndDate).offset(DateField.DAY_OF_YEAR, 1);
            if (yearEndDate.isAfter(today)) {
                selectBean.setEndDay(todayStr);
            } else {
                selectBean.setEndDay(yearEndDate.toString(DatePattern.PURE_DATE_FORMAT));
            }
            yearDidSet.add(selectBean);
            selectBean = new UpdateBean();
            selectBean.setDid(did);
            // The overall range is always from 20170901 to today for each did.
            selectBean.setStartDay("20170901");
            selectBean.setEndDay(todayStr);
            allDidSet.add(selectBean);
        }

        for (UpdateBean updateBean : weekDidSet) {
            try {
                UpdateBean resultBean = nrmvMapper.selectTotalStatus(updateBean);
                // Week report names use the full start day, e.g. farm_week_20180312.
                bigDataService.updateReport("farm_week_" + updateBean.getStartDay(),
                        updateBean.getDid(), resultBean);
            } catch (Exception e) {
                StaticLog.error("更新周统计表失败，异常信息：{}", e.getMessage());
            }
        }

        for (UpdateBean updateBean : monthDidSet) {
            try {
                UpdateBean resultBean = nrmvMapper.selectTotalStatus(updateBean);
                // Month names take yyyyMM from the start day, e.g. farm_month_201803.
                bigDataService.updateReport("farm_month_"
                                + updateBean.getStartDay().substring(0, 6),
                        updateBean.getDid(), resultBean);
            } catch (Exception e) {
                StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
            }
        }

        for (UpdateBean updateBean : yearDidSet) {
            try {
                UpdateBean resultBean = nrmvMapper.selectTotalStatus(updateBean);
                // Year names take yyyy, e.g. farm_year_2018.
                bigDataService.updateReport("farm_year_"
                                + updateBean.getStartDay().substring(0, 4),
                        updateBean.getDid(), resultBean);
            } catch (Exception e) {
                StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
            }
        }
        for (UpdateBean updateBean : allDidSet) {
            try {
                UpdateBean resultBean = nrmvMapper.selectTotalStatus(updateBean);
                // Overall totals go to farm_statistics through updateStat; a null result is passed
                // on here, while updateWorkInfo checks for null first.
                bigDataService.updateStat("farm_statistics", resultBean);
            } catch (Exception e) {
                StaticLog.error("更新汇总统计表失败，异常信息：{}", e.getMessage());
            }
        }
    }

    @Deprecated
    public void updateWorkInfo(String did, String jobEndTime) {
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(jobEndTime)) {
            // Keeps only the yyyyMMdd part; input shorter than eight characters throws here,
            // outside any try block.
            jobEndTime = jobEndTime.substring(0, 8);
            DateTime jobEndDate = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
            if (!jobEndDate.isAfter(DateUtil.parse("20170701", "yyyyMMdd"))) {
                StaticLog.info("work-alter作业段结束时间异常,did:" + did + ",jobEndTime:" + jobEndTime);
                return;
            }
            DateTime beginOfDay = DateUtil.beginOfDay(new DateTime());
            // Only days strictly before the start of today are processed, which matches the today
            // check in updateStatistics.
            if (jobEndDate.isBefore(beginOfDay)) {
                DateTime dateTime = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT);
                DateTime today = new DateTime();
                // One selectBean is reused by every block; each block sets both start and end day
                // before it queries, so the order of the blocks does not change their ranges.
                UpdateBean selectBean = new UpdateBean();
                selectBean.setDid(did);
                try {
                    String endDay = new DateTime(jobEndTime, DatePattern.PURE_DATE_FORMAT)
                            .offset(DateField.DAY_OF_YEAR, 1).toString(DatePattern.PURE_DATE_FORMAT);
                    selectBean.setStartDay(jobEndTime);
                    selectBean.setEndDay(endDay);
                    UpdateBean resultBean = nrmvMapper.selectTotalStatus(selectBean);
                    //更新日统计
                    bigDataService.updateReport("farm_day_" + jobEndTime,
                            did, resultBean);

                } catch (Exception e) {
                    StaticLog.error("更新日统计表失败，异常信息：{}", e.getMessage());
                }
                try {
                    String startDay = DateUtil.beginOfMonth(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    // As in updateStatistics, the end is the day after the end of the month,
                    // capped at today.
                    DateTime endDate = DateUtil.endOfMonth(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);
                    UpdateBean resultBean = nrmvMapper.selectTotalStatus(selectBean);
                    // The name here uses yyyyMM, as in updateStatistics.
                    bigDataService.updateReport("farm_month_" + startDay.substring(0, 6),
                            did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新月统计表失败，异常信息：{}", e.getMessage());
                }
                try {
                    String startDay = DateUtil.beginOfYear(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    DateTime endDate = DateUtil.endOfYear(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);
                    UpdateBean resultBean = nrmvMapper.selectTotalStatus(selectBean);
                    bigDataService.updateReport("farm_year_" + startDay.substring(0, 4),
                            did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新年统计表失败，异常信息：{}", e.getMessage());
                }
                try {
                    //更新汇总统计
                    selectBean.setStartDay("20170901");
                    selectBean.setEndDay(today.toString(DatePattern.PURE_DATE_FORMAT));
                    UpdateBean resultBean = nrmvMapper.selectTotalStatus(selectBean);
                    // Only the overall statistic skips a null result; the other reports pass
                    // whatever the query returns.
                    if (null != resultBean) {
                        bigDataService.updateStat("farm_statistics", resultBean);
                    }
                } catch (Exception e) {
                    StaticLog.error("更新汇总统计表失败，farm_statistics，异常信息：{}", e.getMessage());
                }
                try {
                    // The week is handled last here, after the overall statistic, and uses the
                    // same end-day cap at today.
                    String startDay = DateUtil.beginOfWeek(dateTime).toString(DatePattern.PURE_DATE_FORMAT);
                    DateTime endDate = DateUtil.endOfWeek(dateTime).offset(DateField.DAY_OF_YEAR, 1);
                    String endDay;
                    if (endDate.isAfter(today)) {
                        endDay = today.toString(DatePattern.PURE_DATE_FORMAT);
                    } else {
                        endDay = endDate.toString(DatePattern.PURE_DATE_FORMAT);
                    }
                    selectBean.setStartDay(startDay);
                    selectBean.setEndDay(endDay);
                    UpdateBean resultBean = nrmvMapper.selectTotalStatus(selectBean);
                    bigDataService.updateReport("farm_week_" + startDay,
                            did, resultBean);
                } catch (Exception e) {
                    StaticLog.error("更新周统计表失败，异常信息：{}", e.getMessage());
                }
            }

        }

    }
}
