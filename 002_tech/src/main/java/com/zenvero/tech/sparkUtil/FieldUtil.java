/*
 * Reads vehicle telemetry fields out of a parsed record map, where each value may sit under a
 * numeric key such as "3020" or under a named key such as "terminalACCStatus". Each getter tries
 * the numeric key first and falls back to the named key when the numeric value is blank. Most
 * getters return the raw string. getVehicleStatus maps values to "0" or "1", getAlarmCode appends
 * to a list the caller owns, and getSpeed also updates a SpeedMsg. getGpsTime keeps only 14-digit
 * values, and MyComparator relies on that for its ordering.
 */
package com.zenvero.tech.sparkUtil;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.zenvero.tech.bean.SpeedMsg;

import java.util.List;
import java.util.Map;

/**
 * 获取字段工具类
 */
public class FieldUtil {


    /**
     * 获取车辆状态
     *
     * @param dataMap
     * @return
     */
    public static String getVehicleStatus(Map<String, String> dataMap) {
        // An empty string means no source gave a known state, and it is also the signal to try the
        // second source.
        String vehicleStatus = "";
        String acc = StrUtil.blankToDefault(dataMap.get("3020"), dataMap.get("terminalACCStatus"));
        if (StrUtil.isNotBlank(acc)) {
            // ACC accepts either the code or its text form. Any other value leaves the result
            // empty, so the vehicle status field is read next.
            if (acc.equals("0") || acc.equals("电钥匙关闭")) {
                vehicleStatus = "0";
            } else if (acc.equals("1") || acc.equals("电钥匙打开")) {
                vehicleStatus = "1";
            }
        }

        // The vehicle status field is read only when ACC gave no answer. For example, ACC "5" with
        // vehicle status "2" gives "0", while ACC "1" gives "1" whatever the vehicle status holds.
        if (vehicleStatus.equals("")) {
            String vs = StrUtil.blankToDefault(dataMap.get("2201"), dataMap.get("vehicleStatus"));
            if (StrUtil.isNotBlank(vs)) {
                // Codes other than 1 and 2, and their text forms, leave the result as the empty
                // string.
                if (vs.equals("1") || vs.equals("车辆启动状态")) {
                    vehicleStatus = "1";
                } else if (vs.equals("2") || vs.equals("熄火")) {
                    vehicleStatus = "0";
                }
            }
        }

        return vehicleStatus;
    }

    /**
     * 获取故障码
     *
     * @param dataMap
     * @param faultList
     */
    public static void getAlarmCode(Map<String, String> dataMap, List<String> faultList) {
        String alarms;
        String[] faults;
        // Each of the five sources is read only when one of its two keys is present. Values are
        // split on '|' and only pieces of exactly 19 characters are kept, so empty and malformed
        // pieces drop out. For example, a 19-character code followed by "|X" adds just the one
        // code.
        if (dataMap.containsKey("2810") || dataMap.containsKey("alarms")) {
            alarms = StrUtil.blankToDefault(dataMap.get("2810"), dataMap.get("alarms"));
            if (StrUtil.isNotBlank(alarms)) {
                faults = alarms.split("\\|");
                for (String code : faults) {
                    if (code.length() == 19) {
                        faultList.add(code);
                    }
                }
            }
        }

        if (dataMap.containsKey("2802") || dataMap.containsKey("generalAlarmSignal")) {
            alarms = StrUtil.blankToDefault(dataMap.get("2802"), dataMap.get("generalAlarmSignal"));
            // nullToEmpty turns a missing value into "", which splits into one empty piece, and
            // the length check then discards it.
            faults = StrUtil.nullToEmpty(alarms).split("\\|");
            for (String code : faults) {
                if (code.length() == 19) {
                    faultList.add(code);
                }
            }
        }

        if (dataMap.containsKey("2804") || dataMap.containsKey("REESDeviceFaultCodeList")) {
            alarms = StrUtil.blankToDefault(dataMap.get("2804"), dataMap.get("REESDeviceFaultCodeList"));
            faults = StrUtil.nullToEmpty(alarms).split("\\|");
            for (String code : faults) {
                if (code.length() == 19) {
                    faultList.add(code);
                }
            }
        }

        if (dataMap.containsKey("2806") || dataMap.containsKey("driveMotorFaultCodeList")) {
            alarms = StrUtil.blankToDefault(dataMap.get("2806"), dataMap.get("driveMotorFaultCodeList"));
            faults = StrUtil.nullToEmpty(alarms).split("\\|");
            for (String code : faults) {
                if (code.length() == 19) {
                    faultList.add(code);
                }
            }
        }

        if (dataMap.containsKey("2808") || dataMap.containsKey("engineFaultList")) {
            alarms = StrUtil.blankToDefault(dataMap.get("2808"), dataMap.get("engineFaultList"));
            faults = StrUtil.nullToEmpty(alarms).split("\\|");
            for (String code : faults) {
                if (code.length() == 19) {
                    faultList.add(code);
                }
            }
        }

        // A code found in several sources is added once for each time it appears. "allAlarm" is
        // added whenever the list is non-empty at this point, and that count includes entries the
        // caller put in before the call.
        if (faultList.size() > 0) {
            faultList.add("allAlarm");
        }
    }

    /**
     * 获取车速
     *
     * @param dataMap
     * @param speedMsg
     * @return
     */
    public static double getSpeed(SpeedMsg speedMsg, Map<String, String> dataMap) {

        // Stays -1 when no speed key is present or the chosen value is not numeric.
        double speed = -1;

        String speedStr;
        // CAN or GPS speed is chosen by which keys are present, not by their values. If a CAN key
        // exists but holds a non-numeric value, GPS speed is never tried and -1 is returned.
        if (dataMap.containsKey("3040") || dataMap.containsKey("CANSpeed")) {
            speedStr = StrUtil.blankToDefault(dataMap.get("3040"), dataMap.get("CANSpeed"));
            if (NumberUtil.isNumber(speedStr)) {
                speed = Double.parseDouble(speedStr);

                // Only strictly positive speeds feed the SpeedMsg totals. A speed of zero is
                // returned but not counted.
                if (speed > 0) {
                    speedMsg.accumulate();//记录车速大于0的条数
                    speedMsg.countSpeed(speed);
                }
            }
        } else if (dataMap.containsKey("2204") || dataMap.containsKey("gpsSpeed")) {
            speedStr = StrUtil.blankToDefault(dataMap.get("2204"), dataMap.get("gpsSpeed"));
            if (NumberUtil.isNumber(speedStr)) {
                speed = Double.parseDouble(speedStr);

                if (speed > 0) {
                    speedMsg.accumulate();//记录车速大于0的条数
                    speedMsg.countSpeed(speed);
                }
            }
        }
        return speed;
    }


    /**
     * 获取gpsTime
     *
     * @param dataMap
     * @return
     */
    public static String getGpsTime(Map<String, String> dataMap) {
        String gpsTime = StrUtil.blankToDefault(dataMap.get("3014"), dataMap.get("GPSDateTime"));
        // Only exactly 14 digits pass, for example "20200101123000". A form with separators, or a
        // missing value, gives null.
        if (ReUtil.isMatch("^\\d{14}$", gpsTime)) {
            return gpsTime;
        } else {
            return null;
        }
    }

    /**
     * 获取gps经度
     *
     * @param dataMap
     * @return
     */
    public static String getGpsLon(Map<String, String> dataMap) {
        // When the numeric value is blank and "GPSLon" is absent, the result is the empty default
        // rather than null. Direction, motor speed and total mileage behave the same way.
        return StrUtil.blankToDefault(dataMap.get("2602"), dataMap.getOrDefault("GPSLon", ""));
    }

    /**
     * 获取gps纬度
     *
     * @param dataMap
     * @return
     */
    public static String getGpsLat(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2603"), dataMap.getOrDefault("GPSLat", ""));
    }

    /**
     * 获取方向
     *
     * @param dataMap
     * @return
     */
    public static String getDirection(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("3012"), dataMap.getOrDefault("direction", ""));
    }

    /**
     * 获取电机转速
     *
     * @param dataMap
     * @return
     */
    public static String getMotorRpm(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2305"), dataMap.getOrDefault("motorRPM", ""));
    }


    /**
     * 获取充电状态
     *
     * @param dataMap
     * @return
     */
    public static String getRechargeStatus(Map<String, String> dataMap) {
        // Unlike the getOrDefault getters, this one and the getters that follow return null when
        // the numeric value is blank and the named key is absent.
        return StrUtil.blankToDefault(dataMap.get("2202"), dataMap.get("rechargeStatus"));
    }

    /**
     * 获取GPS定位状态
     *
     * @param dataMap
     * @return
     */
    public static String getGPSLocationStatus(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2601"), dataMap.get("GPSLocationStatus"));
    }


    /**
     * 获取总里程
     *
     * @param dataMap
     * @return
     */
    public static String getTotalMileage(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2205"), dataMap.getOrDefault("totalMileage", ""));
    }

    /**
     * 获取总充电容量
     *
     * @param dataMap
     * @return
     */
    public static String getTotalChargeCapacity(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2903"), dataMap.get("totalChargeCapacity"));
    }

    /**
     * 获取充电次数
     *
     * @param dataMap
     * @return
     */
    public static String getChargingTimes(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("3035"), dataMap.get("chargingTimes"));
    }

    /**
     * 获取纬度
     *
     * @return
     */
    public static String getLatitude(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2957"), dataMap.get("latitude"));
    }

    /**
     * 获取经度
     *
     * @return
     */
    public static String getLongitude(Map<String, String> dataMap) {
        return StrUtil.blankToDefault(dataMap.get("2958"), dataMap.get("longitude"));
    }


}
