/*
 * Consumes job-plot messages: each element of a JSON array is a field map that Transform turns
 * into a FarmWork record and an HBase column map, with the province code added afterwards. A
 * record that has a device id, start time and end time is looked up in the database. If it exists,
 * its stored point count is compared with the trail read through hbaseUtil, and on a mismatch
 * dealTotalPoints fills in the start point, centre, count and id and writes the trail in chunks.
 * The record is then updated and its columns appended under did_jobEndTime. A message is kept
 * whenever any of its maps returns true.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.njMapper.NrmvMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.FarmWork;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.MyProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.HbaseUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.Transform;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlotProcess implements MyProcess {

    NrmvMapper nrmvMapper;
    HbaseUtil hbaseUtil;

    ObjectMapper objectMapper;

    public static final String T_JOB_PLOT = "t_job_plot";

    public PlotProcess(NrmvMapper nrmvMapper, HbaseUtil hbaseUtil, ObjectMapper objectMapper) {
        this.nrmvMapper = nrmvMapper;
        this.hbaseUtil = hbaseUtil;
        this.objectMapper = objectMapper;
    }


    /**
     * 处理作业地块信息存储数据库,作业数据存储 hbase
     * 1. 作业地块信息数据不存在, 保留该消息
     * 2. 作业地块信息存在, 向 taos 查询数据,并合并作业地块数据,并存储hbase
     *
     * @param map 作业地块信息数据
     * @return 为 true 时保留该消息, 不删除
     */
    public boolean processMap(Map<String, String> map) throws RuntimeException, IOException {

        // 作业的基本信息 存 数据库,作业数据点位 存 hbase,轨迹存 hbase
        FarmWork farmWork = new FarmWork();
        // 作业位置点信息 轨迹
        Map<String, String> putMap = new HashMap<>();
        // 转换 key, 填充 farmWork 与 putMap
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            // 跳过作业面积数据
            if (key.equals("JobArea")) {
                continue;
            }
            Transform.transformData(entry, farmWork, putMap);
        }
        // 设置 省的行政编号
        Transform.transformProvince(map, farmWork, putMap, this.objectMapper);

        String did = farmWork.getDid();
        String jobEndTime = farmWork.getJobEndTime();
        String jobStartTime = farmWork.getJobStartTime();

        // False by default, so a blank did, a blank start or end time, a missing total-points row
        // or a finished merge all let the message be deleted.
        boolean result = false;
        if (StrUtil.isNotBlank(did)) {
            // 判断数据库中是否存在作业地块信息
            if (StrUtil.isNotBlank(jobEndTime) && StrUtil.isNotBlank(jobStartTime)) {
                // Existence is checked by device id and end time only; the start time plays no
                // part in this lookup.
                boolean isExist = this.nrmvMapper.selectWorkMessage(did, jobEndTime);
                if (!isExist) {
                    StaticLog.info("作业地块信息不存存在,轮廓信息:{}", this.objectMapper.writeValueAsString(farmWork));
                    // True keeps the message, and nothing is written for this map.
                    result = true;
                } else {
                    FarmWork totalPointsFarmWork = this.nrmvMapper.selectTotalPoints(did, jobStartTime, jobEndTime);
                    if (totalPointsFarmWork != null) {
                        // The trail is read for the whole window from jobStartTime to jobEndTime
                        // of this device.
                        List<String> allCoordinate = this.hbaseUtil.getAllCoordinate(did, jobStartTime, jobEndTime);
                        // 解析坐标点 计算 中心点位置
                        if (CollUtil.isNotEmpty(allCoordinate)) {
                            StaticLog.info("查询 taos 中,轨迹信息:{}", allCoordinate.size());
                            // dealTotalPoints changes farmWork and putMap in place, so it must run
                            // before the update and append below persist them.
                            dealTotalPoints(farmWork, putMap, totalPointsFarmWork, allCoordinate);
                        } else {
                            StaticLog.info("查询 taos 中,无作业轨迹点位信息,作业信息:{}", this.objectMapper.writeValueAsString(farmWork));
                            // The message is kept, yet the update and append below still run for
                            // this map.
                            result = true;
                        }
                    }
                    // Runs whenever the record exists, also when totalPointsFarmWork is null; then
                    // farmWork carries only the transformed fields.
                    this.nrmvMapper.updateFarmWork(farmWork);
                    // Row key is the device id and end time joined by an underscore, the same pair
                    // used for the existence check.
                    this.hbaseUtil.appendData(HbaseUtil.SaveDataEnum.WORK, did + "_" + jobEndTime, putMap);
                }
            }

        }
        return result;
    }

    /**
     * 处理作业数据 轨迹
     *
     * @param message    消息体
     * @param deleteList 要删除的 uuid 列表
     */
    @Override
    public void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException {
        String content = message.getContent();
        if (StrUtil.isNotBlank(content)) {
            List<Map<String, String>> maps = this.objectMapper.readValue(content, new TypeReference<List<Map<String, String>>>() {
            });
            boolean deleteFlag = false;
            for (Map<String, String> map : maps) {
                // processMap is called before the OR, so every map is processed even after an
                // earlier one returned true; for example, if two of three maps return false and
                // one returns true, the uuid is not added.
                deleteFlag = this.processMap(map) || deleteFlag;
            }
            if (!deleteFlag) {
                deleteList.add(message.getUuid());
            }
        }
    }

    /**
     * 处理 作业轨迹
     *
     * @param farmWork              farmWork bean
     * @param putMap                存轨迹的 hbase map
     * @param totalPointsFarmWork   数据库查询轮廓数据
     * @param allCoordinate         taos 查询到的轨迹,算法计算中心点位置
     * @throws JsonProcessingException
     */
    private void dealTotalPoints(FarmWork farmWork, Map<String, String> putMap, FarmWork totalPointsFarmWork, List<String> allCoordinate) throws JsonProcessingException {
        Integer totalPoints = totalPointsFarmWork.getTotalPoints();
        int size = allCoordinate.size();
        // Counts within 30 of each other are taken as matching: stored 1000 with 1020 trail points
        // gives 20, so only a log line is written; 1030 gives 30 and recomputes, as does a null
        // stored count.
        if (null != totalPoints && Math.abs(totalPoints -  size ) < 30) {
            StaticLog.info("作业地块信息,查询点位数一致,作业信息:{}", this.objectMapper.writeValueAsString(farmWork));
        } else {
            double maxLat = 0;
            double maxLon = 0;
            // Starting the minimums at Double.MAX_VALUE lets the first point replace them.
            double minLat = Double.MAX_VALUE;
            double minLon = Double.MAX_VALUE;
            Double jobStartLon = null;
            Double jobStartLat = null;
            for (String s : allCoordinate) {
                // Each point is "lat,lon,..." (HbaseUtil.getAllCoordinate). A malformed entry throws
                // and aborts the whole message.
                String[] lonAndLat = s.split(",");
                double lon = Double.parseDouble(lonAndLat[1]);
                double lat =Double.parseDouble(lonAndLat[0]);
                // the job starts at its first point
                if (jobStartLon == null) {
                    jobStartLon = lon;
                    jobStartLat = lat;
                }
                if(lat > maxLat) {
                    maxLat = lat;
                }
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lon > maxLon) {
                    maxLon = lon;
                }
                if (lon < minLon) {
                    minLon = lon;
                }
            }
            // The centre is the midpoint of the bounding box, not the mean of the points;
            // latitudes from 28.0 to 28.4 give 28.2 whatever lies between.
            double centerLon = (maxLon + minLon) / 2;
            double centerLat = (maxLat + minLat) / 2;
            // 作业地块的 id 字段
            String id = totalPointsFarmWork.getId();
            // Reusing the stored id keeps later merges on the same trail row; a blank id gets a
            // fresh random UUID on each call.
            if (StrUtil.isBlank(id)) {
                id = UUID.randomUUID().toString();
            }
            // uuid 字段放入 work 对象 并放入 map 中作为 列名
            farmWork.setId(id);
            putMap.put("UUID", id);

            // 作业 开始经度
            farmWork.setJobStartLon(jobStartLon);
            putMap.put("jobStartLon", String.valueOf(jobStartLon));
            putMap.put("4039", String.valueOf(jobStartLon));
            // 作业开始纬度
            farmWork.setJobStartLat(jobStartLat);
            putMap.put("jobStartLat", String.valueOf(jobStartLat));
            putMap.put("4038", String.valueOf(jobStartLat));

            // 中心经度
            farmWork.setCenterLon(centerLon);
            putMap.put("centerLon", String.valueOf(centerLon));
            // 中心纬度
            farmWork.setCenterLat(centerLat);
            putMap.put("centerLat", String.valueOf(centerLat));

            // 作业点位的 总数
            farmWork.setTotalPoints(size);
            putMap.put("totalPoints", String.valueOf(size));

            // 存 hbase 轨迹, 将轨迹 10 w 条点位一组 放入一个列
            Map<String, String> trailMap  = new HashMap<>();
            // Ceiling division by 100000: 250000 points give 2 + 1 = 3 chunks, and exactly 100000
            // give 1.
            int totalSize =(size / 100000) + (size % 100000 > 0 ? 1 : 0);

            if (totalSize > 1) {
                int i  = 1;
                // Digit count of the chunk total; 12 chunks give width 2, so names run C01 to C12
                // and sort in chunk order.
                int len = (int) Math.log10(totalSize) + 1;
                // Every chunk holds 100000 points except the last, which holds the remainder, and
                // points within a column are joined by spaces.
                for (List<String> c : CollUtil.split(allCoordinate, 100000)) {
                    String field = "C" + StrUtil.fillBefore(String.valueOf(i++), '0', len);
                    trailMap.put(field, CollUtil.join(c, " "));
                }
            } else {
                // With one chunk the column is always plain C1, with no padding.
                trailMap.put("C1", CollUtil.join(allCoordinate, " "));
            }
            // Records how many C columns were written to this row.
            trailMap.put("total", String.valueOf(totalSize));
            // The trail row is keyed by the plot id, not by device id and end time as the work row
            // is.
            this.hbaseUtil.appendData(HbaseUtil.SaveDataEnum.TRAIL, id, trailMap);
        }
    }

    @Override
    public String getTableName() {
        return T_JOB_PLOT;
    }
}
