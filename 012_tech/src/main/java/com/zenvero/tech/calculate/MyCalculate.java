/*
 * Turns one job's key/value map into stored forms. makeAddressInfo sends a latitude and longitude
 * to BMapAddressApi and builds address entries from the JSON reply. muToWork files a map into a
 * shared result map under a key made from a device value and the end time. mapToFarmWork copies
 * coded entries into a FarmWork, derives the job duration in seconds, and writes that duration
 * back into the input map. All three are static and keep no state between calls.
 */
package com.zenvero.tech.calculate;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.bean.FarmWork;
import com.zenvero.tech.util.BMapAddressApi;

import java.util.HashMap;
import java.util.Map;

public class MyCalculate {

    /**
     * Returns a new map each call with at most the keys sematicDescription, province, city and
     * district; an empty or partial map means the lookup returned nothing, a part was blank, or an
     * exception was logged.
     */
    public static Map<String, String> makeAddressInfo(String lat, String lon) {
        Map<String, String> map = new HashMap<>(8);
        try {
            // Coordinates are joined latitude first, as "lat,lon"; a null reply skips all parsing
            // and the empty map is returned.
            String address = BMapAddressApi.getAddress(lat + "," + lon);
            if (address != null) {
                JSONObject json = JSONObject.parseObject(address);
                JSONObject resultJson = json.getJSONObject("result");
                String formattedAddress = resultJson.getString("formatted_address");
                String sematicDescription = resultJson.getString("sematic_description");
                // With both parts present the result is "formatted,semantic"; with only the
                // semantic part, nothing is stored, because that part is used only when
                // formatted_address is not blank.
                if (StrUtil.isNotBlank(formattedAddress)) {
                    if (StrUtil.isNotBlank(sematicDescription)) {
                        sematicDescription = formattedAddress + "," + sematicDescription;
                    } else {
                        sematicDescription = formattedAddress;
                    }
                    map.put("sematicDescription", sematicDescription);
                }
                // A missing result or addressComponent object raises an exception that the catch
                // logs; entries already put stay in the returned map.
                String adcode = resultJson.getJSONObject("addressComponent").getString("adcode");
                // Only a six-character adcode is split, into three two-character pieces: "110105"
                // gives province "11", city "01", district "05".
                if (StrUtil.isNotBlank(adcode) && adcode.length() == 6) {
                    map.put("province", adcode.substring(0, 2));
                    map.put("city", adcode.substring(2, 4));
                    map.put("district", adcode.substring(4));
                }
            }
        } catch (Exception e) {
            StaticLog.error(e);
        }

        return map;
    }

    /**
     * Entries with a blank or missing 4037 are ignored; otherwise the caller's map object itself
     * is stored, so a later map with the same did and end time replaces the earlier one.
     */
    public static void muToWork(Map<String, Map<String, String>> workMap, Map<String, String> map, String did) {
        String jobEndTime = map.get("4037");
        if (StrUtil.isBlank(jobEndTime)) {
            return;
        }
        // For did "A" and 4037 "X" the key is "A_X".
        String rowKey = did + "_" + jobEndTime;
        workMap.put(rowKey, map);
    }

    /**
     * Missing keys give null fields. The method also changes the input map by adding jobTime
     * whenever a duration was computed.
     */
    public static FarmWork mapToFarmWork(Map<String, String> map) {
        FarmWork farmWork = new FarmWork();
        farmWork.setUnitPrice(map.getOrDefault("4029", null));
        farmWork.setGPSDateTime(map.getOrDefault("3014", null));
        farmWork.setSerialNumber(map.getOrDefault("params1", null));
        farmWork.setJobArea(map.getOrDefault("4035", null));
        farmWork.setJobStartLat(map.getOrDefault("4038", null));
        farmWork.setTIME(map.getOrDefault("TIME", null));
        farmWork.setJobStartTime(map.getOrDefault("4036", null));
        farmWork.setDateType(map.getOrDefault("DATE_TYPE", null));
        farmWork.setJobWidth(map.getOrDefault("4027", null));
        farmWork.setUnit(map.getOrDefault("4028", null));
        farmWork.setCurrentBlockNumber(map.getOrDefault("4034", null));
        farmWork.setJobStartLon(map.getOrDefault("4039", null));
        farmWork.setVehicleTypeCode(map.getOrDefault("3004", null));
        farmWork.setJobType(map.getOrDefault("4025", null));
        farmWork.setBrand(map.getOrDefault("4024", null));
        farmWork.setJobEquipment(map.getOrDefault("4026", null));
        farmWork.setDid(map.getOrDefault("did", null));
        farmWork.setJobEndTime(map.getOrDefault("4037", null));
        farmWork.setGPSLon(map.getOrDefault("2602", null));
        farmWork.setGPSLat(map.getOrDefault("2603", null));
        farmWork.setId(map.getOrDefault("UUID", null));
        farmWork.setAvgDepth(map.getOrDefault("4190", null));
        farmWork.setAvgPercentOfPass(map.getOrDefault("4191",
                null));
        farmWork.setAvgFertilizationRate(map.getOrDefault("4201", null));
        farmWork.setPositionsSum(map.getOrDefault("4192", null));
        farmWork.setStandardDepth(map.getOrDefault("4188", null));
        farmWork.setAverageSprayDose(map.getOrDefault("4197",
                null));
        farmWork.setTotalDose(map.getOrDefault("4198", null));
        farmWork.setFlowCoefficient(map.getOrDefault("4209",
                null));
        farmWork.setFertilizationTotal(map.getOrDefault("4202", null));
        farmWork.setFertilizerDischargeCoefficient(map.getOrDefault("4210", null));
        farmWork.setAverageYieldPerMu(map.getOrDefault("4277",
                null));
        farmWork.setTotalPlotYield(map.getOrDefault("4275", null));
        farmWork.setDryingWeight(map.getOrDefault("4341", null));
        farmWork.setAbsoluteJobTime(map.getOrDefault("4343",
                null));
        farmWork.setBundleWeight(map.getOrDefault("4342", null));
        farmWork.setBundles(map.getOrDefault("4212", null));
        farmWork.setCity(map.getOrDefault("city", null));
        farmWork.setJobMileage(map.getOrDefault("4426", null));
        farmWork.setAvgStubbleHeight(map.getOrDefault("4422",
                null));
        farmWork.setStandardStubbleHeight(map.getOrDefault("4423", null));
        farmWork.setAvgSowingAmount(map.getOrDefault("4382",
                null));
        farmWork.setTotalSowingAmount(map.getOrDefault("4579", null));
        farmWork.setRowSpacing(map.getOrDefault("4580", null));

        //region 作业时长

        String jobTime = null;
        // Key 4343 takes priority: when present its integer value times 60 is used, and otherwise
        // the seconds between 4036 and 4037 are computed, but only when 4037 exists.
        if (!map.containsKey("4343")) {
            if (map.containsKey("4037")) {
                try {
                    // Both stamps must match yyyyMMddHHmmss; a parse failure is logged and leaves
                    // jobTime null, so nothing is written back to the map.
                    DateTime jobEndTime = DateUtil.parse(map.get("4037"), "yyyyMMddHHmmss");
                    DateTime jobStartTime = DateUtil.parse(map.get("4036"), "yyyyMMddHHmmss");
                    // With isAbs set to false the result keeps its sign, so an end before the
                    // start gives a negative count; stamps 90 seconds apart give "90".
                    jobTime = String.valueOf(DateUtil.between(jobStartTime, jobEndTime, DateUnit.SECOND, false));
                    farmWork.setJobTime(jobTime);
                } catch (Exception e) {
                    StaticLog.error(e);
                }
            }
        } else {
            // Not inside a try, so a non-integer 4343 throws NumberFormatException to the caller.
            jobTime = String.valueOf(Integer.parseInt(map.get("4343")) * 60);
            farmWork.setJobTime(jobTime);
        }
        // Only a computed duration is copied back, under the plain key jobTime, so later readers
        // of the same map can use it.
        if (StrUtil.isNotBlank(jobTime)) {
            map.put("jobTime", jobTime);
        }

        //endregion

        return farmWork;
    }


}
