/*
 * Turns one device's day of JSON message lines into a daily summary JSON, and merges such
 * summaries over longer periods. getFlagMessage filters and sorts the lines, then walks them once.
 * On each line it updates mileage and charge readings, alarm episodes, charging sessions, trips
 * and duplicate groups, and at the end it stores the trips to HBase and builds the result. Trip
 * state lives in a TripMsg passed through setTripMsg or setTripMsgByStatus and stopTrip, while
 * alarm state lives in three collections shared by getAlarmCount and getAlarmList. addAll,
 * alarmAddAll, setTotalMileageAndLastGpsTime and setAvgFlag combine per-day JSON into totals and
 * averages, and alarmToPut and sendMail turn results into HBase rows and mails.
 */
package com.zenvero.tech.sparkUtil;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.extra.template.TemplateException;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONObject;
import org.apache.spark.api.java.Optional;
import com.zenvero.tech.bean.Alarm;
import com.zenvero.tech.bean.AlarmDetail;
import com.zenvero.tech.bean.Charge;
import com.zenvero.tech.bean.Day;
import com.zenvero.tech.bean.SpeedMsg;
import com.zenvero.tech.bean.Trip;
import com.zenvero.tech.bean.TripMsg;
import com.zenvero.tech.spark.SparkApp;
import com.zenvero.tech.util.FreemarkerUtil;
import com.zenvero.tech.util.HbaseUtil;
import com.zenvero.tech.util.JsonUtil;
import com.zenvero.tech.util.MailUtil;
import com.zenvero.tech.util.MathUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import scala.Tuple2;

import sunyu.toolkit.jts.JtsTool;

import uml.tech.bigdata.sdkconfig.AlarmSdk;

public class MsgCompute {
    /**
     * Allowed distance for each started ten-second step between consecutive trip points, read from
     * the mileage.limit.perTen property. getTripMileage multiplies it by the step count to reject
     * jumps.
     */
    private static Double limitMileage = SparkApp.props.getDouble("mileage.limit.perTen");
    private static FreemarkerUtil freemarkerUtil = FreemarkerUtil.INSTANCE;
    private static JtsTool jtsTool = JtsTool.INSTANCT;
    /**
     * Address lookup URL template. The {lon} and {lat} placeholders are replaced with a point's
     * coordinates, and the body of a plain HTTP GET is taken as the address text.
     */
    private static String CONVERSION_URL = SparkApp.props.getProperty("conversion.url");
    /**
     * Resolves an alarm code to a display name in getAlarmList. It is built once, when the class
     * loads, from the alarm.code.url property.
     */
    private static AlarmSdk alarmSdk = new AlarmSdk(SparkApp.props.getStr("alarm.code.url"));
    /**
     * Compared ignoring case with each line's params3 value in setLastGpsTime and getFlagMessage.
     */
    private static final String REALTIME = "realtime";
    private static final String RULE = "rule";
    private static final String VEHICLE_MODEL = "vehicleModel";
    private static final String RANDOM = "random";
    private static final String ELECTRICITY_FTL = "electricity_ftl";
    private static final String ENERGY_FTL = "energy_ftl";
    /**
     * 五分钟
     */
    private static final long FIVE_MINUTES = 300000;
    /**
     * 开始采集车速
     */
    private static final int SPEED_LIMIT = 0;

    /**
     * 报警统计
     *
     * @param dataMap    数据字段
     * @param faultCache 故障缓存
     * @param temp       故障临时存放map
     * @param details    故障汇总
     */
    private static void getAlarmCount(Map<String, String> dataMap, Set<String> faultCache, Map<String, AlarmDetail> temp, Map<String, List<AlarmDetail>> details, String lastTimeOfDay, boolean lastLine) {
        //存有关故障码的list
        List<String> faultList = new ArrayList<>();
        // Alarm episodes are tracked across calls in three structures owned by getFlagMessage.
        // faultCache holds the codes open at the previous line, temp holds the open AlarmDetail
        // per code, and details collects finished episodes per code. The current line's codes are
        // collected first so they can be compared with the open set.
        FieldUtil.getAlarmCode(dataMap, faultList);
        // Closing step: a code that was open before but is absent from this line ends its episode,
        // keeping the end position and time of the last line that carried it. Example: code C on
        // lines at t1 and t2 but missing at t3 gives one episode from t1 to t2.
        if (!faultCache.isEmpty()) {
            List<String> endFault = new ArrayList<>();
            for (String fault : faultCache) {
                if (!faultList.contains(fault)) {
                    AlarmDetail ad = temp.get(fault);
                    List<AlarmDetail> det = details.get(fault);
                    if (det == null) {
                        det = new ArrayList<>();
                    }
                    det.add(ad);
                    details.put(fault, det);
                    endFault.add(fault);
                }
            }
            // Removal runs in a second loop because removing from faultCache while iterating over
            // it would throw ConcurrentModificationException.
            for (String endstr : endFault) {
                temp.remove(endstr);
                faultCache.remove(endstr);
            }
        }
        // Each code on this line either opens a new episode, with start and end both set to this
        // line's position and time, or moves the end of its open episode forward.
        if (!faultList.isEmpty()) {
            for (String fault : faultList) {
                AlarmDetail ad = null;
                String gpsLat = FieldUtil.getGpsLat(dataMap);
                String gpsLon = FieldUtil.getGpsLon(dataMap);
                String gpsTime = FieldUtil.getGpsTime(dataMap);
                // Membership in faultCache, not in temp, decides whether a code is new, so the two
                // must always be updated together.
                if (!faultCache.contains(fault)) {
                    //报警开始位置
                    ad = new AlarmDetail();
                    ad.setStartLat(gpsLat);
                    ad.setEndLat(gpsLat);
                    ad.setStartLon(gpsLon);
                    ad.setEndLon(gpsLon);
                    ad.setStartTime(gpsTime);
                    ad.setEndTime(gpsTime);
                    faultCache.add(fault);
                } else {
                    ad = temp.get(fault);
                    //更新报警结束位置
                    ad.setEndLat(gpsLat);
                    ad.setEndLon(gpsLon);
                    ad.setEndTime(gpsTime);
                }
                // Putting the detail is needed for new codes and harmless for open ones, which
                // were changed in place.
                temp.put(fault, ad);
            }
        }
        // On the day's final line every still-open episode is closed with the end-of-day time
        // rather than its last seen time, and then the open set is emptied.
        if (lastLine) {
            if (!faultCache.isEmpty()) {
                for (String fault : faultCache) {
                    AlarmDetail ad = temp.get(fault);
                    ad.setEndTime(lastTimeOfDay);
                    List<AlarmDetail> det = details.get(fault);
                    if (det == null) {
                        det = new ArrayList<>();
                    }
                    det.add(ad);
                    details.put(fault, det);
                }
            }
            faultCache.clear();
        }
    }

    /**
     * 保存报警信息并计算数量
     */
    private static int getAlarmList(String did, List<Alarm> alarmList, int alarmCount, Map<String, List<AlarmDetail>> details) {
        // Builds one Alarm per code in details. total is the number of episodes for that code, and
        // the last episode supplies location and time. Every list here has at least one element,
        // because getAlarmCount creates lists only when adding to them. Returns the incoming count
        // plus the episodes of every code other than allAlarm.
        for (String code : details.keySet()) {
            List<AlarmDetail> l = details.get(code);
            AlarmDetail lastDetail = l.get(l.size() - 1);
            Alarm alarm = new Alarm();
            alarm.setDid(did);
            alarm.setCode(code);
            alarm.setTotal(l.size());
            // Location and address are set only when the last episode has both start coordinates,
            // and those strings must parse as doubles.
            if (StrUtil.isNotEmpty(lastDetail.getStartLat()) && StrUtil.isNotEmpty(lastDetail.getStartLon())) {

                String lastLat = lastDetail.getStartLat();
                String lastLon = lastDetail.getStartLon();
                // One blocking HTTP request per code. The address is stored trimmed, and only when
                // it is non-empty.
                String address = HttpUtil.get(CONVERSION_URL.replace("{lon}", lastLon).replace("{lat}", lastLat));
                if (StrUtil.isNotEmpty(address)) {
                    alarm.setLastAddress(address.trim());
                }
                alarm.setLastLat(new Double(lastLat));
                alarm.setLastLon(new Double(lastLon));
            }
            // lastTime is the start time of the last episode, parsed with the yyyyMMddHHmmss
            // pattern.
            alarm.setLastTime(DateUtil.parse(lastDetail.getStartTime(), DatePattern.PURE_DATETIME_PATTERN));
            alarm.setAlarmList(JSONObject.toJSONString(l));
            // The allAlarm entry is stored but is left out of the count and gets no level, name or
            // update time.
            if (!"allAlarm".equals(code)) {
                alarmCount += l.size();
                // Level is taken from the code text starting at index 17, so other codes need at
                // least that many characters followed by digits, or new Integer throws
                // NumberFormatException.
                alarm.setLevel(new Integer(code.substring(17)));
                String alarmCn = alarmSdk.getName(code);
                if (StrUtil.isNotBlank(alarmCn)) {
                    alarm.setName(alarmCn);
                }
                alarm.setUpdateTime(new Date());
            }
            alarmList.add(alarm);
        }
        return alarmCount;
    }

    /**
     * 各个发送信息类型的数量
     */
    private static void getDateTypeCount(HashMap<String, Integer> statusMap, Map<String, String> map) {
        // Counts lines per raw params3 value and ignores blank types. Matching is case-sensitive
        // here, so addStatusMessage only sees types spelled exactly as its upper-case keys.
        String dataType = map.get("params3");
        if (StrUtil.isNotBlank(dataType)) {
            if (statusMap.containsKey(dataType)) {
                Integer sum = statusMap.get(dataType);
                statusMap.put(dataType, sum.intValue() + 1);
            } else {
                statusMap.put(dataType, 1);
            }
        }
    }

    /**
     * 计算能耗和电量
     */
    public static void getEnergyAndElectric(JSONObject resultJson, String did, double totalMileageDay) throws IOException, TemplateException, freemarker.template.TemplateException {
        String electricity = "";
        // With no positive mileage, both figures are written as 0 and no template or cache lookup
        // happens.
        if (totalMileageDay <= 0) {
            resultJson.put("energy", 0);
            resultJson.put("electricQuantity", 0);
            return;
        }
        // The vehicle model comes from the vehicleModel field of hash ne:realTime:<did> in
        // SparkApp.cluster. A missing or blank value becomes an empty string and is still passed
        // to the templates.
        String model = StrUtil.blankToDefault((CharSequence) SparkApp.cluster.opsForHash().get("ne:realTime:" + did, VEHICLE_MODEL), "");
        Map<String, Object> params = new HashMap<>();
        params.put("mileage", totalMileageDay);
        params.put(VEHICLE_MODEL, model);
        params.put(RANDOM, Math.random());
        // Energy is rendered by the energy_ftl template from mileage, model and a random number.
        // It is then parsed back into the parameters so the electricity template can use it, so
        // the rendered text must be numeric.
        String energy = freemarkerUtil.process(ENERGY_FTL, params);
        params.put("energy", Double.parseDouble(energy));


        // Measured electricity is preferred. When getFlagMessage stored both first and last total
        // charge capacity, electricity is their difference: 1180.0 and 1200.5 give 20.5. Otherwise
        // the electricity_ftl template estimates it.
        if (resultJson.containsKey("firstTotalChargeCapacity") && resultJson.containsKey("lastTotalChargeCapacity")) {
            double sub = MathUtil.sub(Double.parseDouble(resultJson.getString("lastTotalChargeCapacity")), Double.parseDouble(resultJson.getString("firstTotalChargeCapacity")));
            // A negative difference is logged and electricity stays empty, so electricQuantity is
            // not written for this device.
            if (sub < 0) {
                StaticLog.error("总充电电量为负：" + did);
            } else {
                electricity = String.valueOf(sub);
            }
        } else {
            electricity = freemarkerUtil.process(ELECTRICITY_FTL, params);
        }
        // Blank template output leaves these keys unset instead of writing 0.
        if (StrUtil.isNotBlank(energy)) {
            resultJson.put("energy", Double.parseDouble(energy));
        }
        if (StrUtil.isNotBlank(electricity)) {
            resultJson.put("electricQuantity", Double.parseDouble(electricity));
        }
    }

    /**
     * 当前和最后一行消息的部分数据存昨日数据使用
     */
    public static String getErrorJson(JSONObject resultJson) {
        // Keeps did and the four mileage figures from a day result; absent keys give null values.
        JSONObject errJsonObject = new JSONObject();
        errJsonObject.put("did", resultJson.getString("did"));
        errJsonObject.put("firstMileage", resultJson.getDouble("firstMileage"));
        errJsonObject.put("lastMileage", resultJson.getDouble("lastMileage"));
        errJsonObject.put("mileage", resultJson.getDouble("mileage"));
        errJsonObject.put("journeyMileage", resultJson.getDouble("journeyMileage"));
        return JSONObject.toJSONString(errJsonObject);
    }

    /**
     * 返回存有did、上一天总程和最后gps时间的JSON对象
     */
    public static JSONObject getTotalMileageAndLastGpsTimeFromErrorData(JSONObject resultJson) {
        // Values are copied as strings, and lastMileage is renamed to totalMileage.
        JSONObject didAndLastMileage = new JSONObject();
        didAndLastMileage.put("did", resultJson.getString("did"));
        didAndLastMileage.put("totalMileage", resultJson.getString("lastMileage"));
        didAndLastMileage.put("lastGpsTime", resultJson.getString("lastGpsTime"));
        return didAndLastMileage;
    }

    /**
     * 设置各类型数目统计
     */
    private static void addStatusMessage(JSONObject resultJson, Map<String, Integer> statusMap, String did) {
        // Copies the five upper-case type counts and writes 0 for types that never occurred, so
        // every key is present in the result.
        resultJson.put("totalLinkStatus", statusMap.getOrDefault("LINKSTATUS", 0));
        resultJson.put("totalTermin", statusMap.getOrDefault("TERMIN", 0));
        resultJson.put("totalTermout", statusMap.getOrDefault("TERMOUT", 0));
        resultJson.put("totalRealtime", statusMap.getOrDefault("REALTIME", 0));
        resultJson.put("totalHistory", statusMap.getOrDefault("HISTORY", 0));
    }

    /**
     * 行程
     *
     * @param tripMsg 行程对象
     * @param status  0熄火  1点火
     * @param speed   车速
     * @param gpsTime gps时间
     */
    private static void setTripMsgByStatus(TripMsg tripMsg, String status, double speed, String gpsTime, boolean lastLine, String lastTimeOfDay, String gpsLon, String gpsLat, String
            totalMileage, String direction, String motorRpm, String longitude, String latitude) {
        // Status-driven trip splitting. A trip opens only on a line with status "1" and speed
        // above SPEED_LIMIT, and it closes on the first later line with status "0". The open trip
        // and the finished list live in tripMsg between calls.
        Trip trip = tripMsg.getTrip();
        List<Trip> tripList = tripMsg.getTripList();
        // While no trip is open, lines that miss the start condition are dropped and record no
        // point.
        if (!tripMsg.isTripStatus()) {
            //行程结束
            //点火且有车速时开始行程
            if (status.equals("1") && speed > SPEED_LIMIT) {
                //记录开始行程关键信息
                tripMsg.setTripStatus(true);
                // The trip starts at this line's time even when the line has no coordinates and
                // records no point.
                trip.setStartTime(gpsTime);
                if (StrUtil.isNotBlank(gpsLon) && StrUtil.isNotBlank(gpsLat)) {
                    trip.addPoint(gpsLon, gpsLat, gpsTime, direction, motorRpm, String.valueOf(speed), totalMileage, longitude, latitude);
                }
                tripMsg.setTrip(trip);
            }
        } else {
            //行程中
            if (StrUtil.isNotBlank(gpsLon) && StrUtil.isNotBlank(gpsLat)) {
                // Points inside a trip are added even at standstill, with an empty speed string
                // when speed is not above SPEED_LIMIT. Lines without both GPS coordinates add no
                // point but still count for status.
                trip.addPoint(gpsLon, gpsLat, gpsTime, direction, motorRpm, speed > SPEED_LIMIT ? String.valueOf(speed) : "", totalMileage, longitude, latitude);
            }
            //状态为熄火，结算当前的行程
            if (status.equals("0")) {
                // The closing line's point is already in the trip, and the trip ends at this
                // line's GPS time.
                stopTrip(tripMsg, trip, tripList, gpsTime);
            }
            //最后一条消息，如果当前还是行程中，那么结算最后一段行程
            if (lastLine && tripMsg.isTripStatus()) {
                // Checking isTripStatus again keeps a trip closed just above from being stopped
                // twice. An open trip on the last line ends at the day's last second.
                stopTrip(tripMsg, trip, tripList, lastTimeOfDay);
            }
        }
        tripMsg.setTripList(tripList);
    }

    /**
     * 行程
     *
     * @param tripMsg 行程对象
     * @param speed   车速
     * @param gpsTime gps时间
     */
    private static void setTripMsg(TripMsg tripMsg, double speed, String gpsTime, boolean lastLine, String lastTimeOfDay, String gpsLon, String gpsLat, String totalMileage, String
            direction, String motorRpm, String longitude, String latitude) {
        // Speed-driven trip splitting, used when the first located line has no vehicle status. Any
        // speed above SPEED_LIMIT opens a trip, and the trip closes after a standstill longer than
        // FIVE_MINUTES.
        Trip trip = tripMsg.getTrip();
        List<Trip> tripList = tripMsg.getTripList();
        // A speed of 0 or less while no trip is open starts nothing.
        if (!tripMsg.isTripStatus()) {
            //行程结束
            //车速大于起始自身设定速度
            if (speed > SPEED_LIMIT) {
                //记录开始行程关键信息
                tripMsg.setTripStatus(true);
                trip.setStartTime(gpsTime);
                if (StrUtil.isNotBlank(gpsLon) && StrUtil.isNotBlank(gpsLat)) {
                    trip.addPoint(gpsLon, gpsLat, gpsTime, direction, motorRpm, String.valueOf(speed), totalMileage, longitude, latitude);
                }
                tripMsg.setTrip(trip);
            }
        } else {
            //行程中
            if (StrUtil.isNotBlank(gpsLon) && StrUtil.isNotBlank(gpsLat)) {
                // Standstill points are kept with an empty speed, so the track stays continuous
                // through stops.
                trip.addPoint(gpsLon, gpsLat, gpsTime, direction, motorRpm, speed > 0 ? String.valueOf(speed) : "", totalMileage, longitude, latitude);
            }
            //车速为0持续超过五分钟，结算当前的行程
            if (speed == 0) {
                // The first zero-speed line marks the start of idling, and a later zero-speed line
                // more than five minutes after it closes the trip at its own time. Example: idling
                // from 10:00:00 and a next zero at 10:05:01 gives 301000 ms, above 300000, so the
                // trip stops; 10:04:59 would not stop it.
                try {
                    long currentTime = toTimestamp(gpsTime, DatePattern.PURE_DATETIME_PATTERN);
                    if (tripMsg.getIdleTimePoint() == 0) {
                        tripMsg.setIdleTimePoint(currentTime);
                    } else {
                        long idleTime = currentTime - tripMsg.getIdleTimePoint();
                        if (idleTime > FIVE_MINUTES) {
                            stopTrip(tripMsg, trip, tripList, gpsTime);
                        }
                    }
                } catch (Exception e) {
                    // A time that cannot be parsed is only logged, and the idle marker is left as
                    // it was.
                    StaticLog.error("Gps time format is incorrect");
                }
            } else if (speed > 0) {
                // Any movement resets the idle marker, so only unbroken zero-speed stretches can
                // end a trip. Negative speeds leave the marker untouched.
                tripMsg.setIdleTimePoint(0);
            }
            //最后一条消息，如果当前还是行程中，那么结算最后一段行程
            if (lastLine && tripMsg.isTripStatus()) {
                // As in the status mode, a trip still open on the day's last line ends at the last
                // second of the day.
                stopTrip(tripMsg, trip, tripList, lastTimeOfDay);
            }
        }
        tripMsg.setTripList(tripList);
    }

    /**
     * 累计一段结束行程的里程和时长
     */
    private static void dealTripTimeAndMileage(TripMsg tripMsg, Trip trip) {
        //更新行程段的时长和里程
        if (!tripMsg.isTripStatus()) {
            // Runs only after the trip has been marked finished. It adds this trip's
            // end-minus-start milliseconds to the running trip time and its filtered point
            // distance to the running trip mileage.
            long tripTime = tripMsg.getTripTime();
            tripTime = getDayTime(trip.getStartTime(), trip.getEndTime(), tripTime);
            tripMsg.setTripTime(tripTime);
            double tripMileage = tripMsg.getTripMileage();
            // Mileage comes from point distances, not odometer readings, so trips without
            // coordinates add time but no distance.
            tripMileage = getTripMileage(trip.getPointList(), tripMileage);
            tripMsg.setTripMileage(tripMileage);
        }
    }

    /**
     * 结算一段行程，修改状态，并且把当前的行程轨迹加入列表
     *
     * @param tripMsg  行程对象
     * @param trip     当前行程
     * @param tripList 行程列表
     * @param gpsTime  gps时间
     */
    private static void stopTrip(TripMsg tripMsg, Trip trip, List<Trip> tripList, String gpsTime) {
        //停车
        tripMsg.setTripStatus(false);
        // Status is cleared first because dealTripTimeAndMileage only adds up totals when no trip
        // is open; reversing the order would skip them.
        trip.setEndTime(gpsTime);
        //加入行程序号
        trip.setNo(String.valueOf(tripList.size() + 1));
        //一段行程存入总行程列表
        tripList.add(trip);
        // Trip numbers are one-based from the list size, so the third finished trip gets "3". The
        // idle marker is cleared so the next trip times its standstill afresh. A new Trip then
        // replaces the finished one, which the caller's local variable still refers to.
        tripMsg.setIdleTimePoint(0);
        //清空旧的行程轨迹
        tripMsg.setTrip(new Trip());
        //累计行程时长和里程
        dealTripTimeAndMileage(tripMsg, trip);
    }

    /**
     * 计算实时的行程里程
     *
     * @param pointList   列表
     * @param tripMileage 行程里程
     * @return 行程里程
     */
    private static double getTripMileage(List<Map<String, String>> pointList, double tripMileage) {
        //如果轨迹存在的话
        if (pointList.size() > 1) {
            // Walks the points in order and measures each one against the last accepted point,
            // using keys 2602 and 2603 as longitude and latitude and 3014 as the time. A point
            // farther than the allowance for the elapsed time is skipped and the anchor stays.
            // With fewer than two points the mileage is only rounded.
            try {
                Map<String, String> first = pointList.get(0);
                double preLon = Double.parseDouble(first.get("2602"));
                double preLat = Double.parseDouble(first.get("2603"));
                Integer preGps = Integer.parseInt(toTimeSeconds(first.get("3014"), DatePattern.PURE_DATETIME_PATTERN));
                for (int i = 1; i < pointList.size(); i++) {
                    Map<String, String> next = pointList.get(i);
                    double nextLon = Double.parseDouble(next.get("2602"));
                    double nextLat = Double.parseDouble(next.get("2603"));
                    Integer nextGps = Integer.parseInt(toTimeSeconds(next.get("3014"), DatePattern.PURE_DATETIME_PATTERN));
                    // The allowance grows by one step per whole ten seconds, using integer
                    // division. Example: 25 s between points gives 25/10 = 2, plus 1, so 3 ×
                    // limitMileage; 9 s gives 1 × limitMileage.
                    double limit = ((nextGps - preGps) / 10 + 1) * limitMileage;
                    double distance = jtsTool.pointDistance(preLon, preLat, nextLon, nextLat);
                    // A rejected point does not move preGps, so the next point's allowance covers
                    // all the time since the last accepted point.
                    if (distance < limit) {
                        tripMileage += distance;
                        preLon = nextLon;
                        preLat = nextLat;
                        preGps = nextGps;
                    }
                }
            } catch (NumberFormatException e) {
                // A malformed number stops the walk but keeps the distance summed so far.
                StaticLog.error("经纬度格式化失败，计算行程段里程异常");
            }

        }
        // Rounded to two decimals. Since this is the running total, it is rounded again after
        // every trip.
        return NumberUtil.round(tripMileage, 2).doubleValue();
    }

    /**
     * 设置充电次数
     *
     * @param resultJson 消息结果集
     */
    private static void setChargeTimes(JSONObject resultJson) {
        //设置充电次数
        if (resultJson.containsKey("firstCharge") && resultJson.containsKey("lastCharge")) {
            // The charge count is the last counter reading of the day minus the first, so 55 and
            // 57 give 2. Nothing is written when getFlagMessage found no positive counter.
            int firstCharge = resultJson.getInteger("firstCharge");
            int lastCharge = resultJson.getInteger("lastCharge");
            resultJson.put("charge", lastCharge - firstCharge);
        }
    }

    /**
     * 得到充电时长
     *
     * @param charge 充电对象
     * @return 时长
     */
    private static long getChargeTime(Charge charge) {
        // Duration in milliseconds between start and end. Any failure, such as a time that does
        // not parse, is printed and counted as 0.
        String startTime = charge.getStartTime();
        String endTime = charge.getEndTime();
        try {
            long startLong = DateUtil.parse(startTime, DatePattern.PURE_DATETIME_PATTERN).getTime();
            long endLong = DateUtil.parse(endTime, DatePattern.PURE_DATETIME_PATTERN).getTime();
            return endLong - startLong;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * 当前车状态时间
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param dayTime   累计时间
     */
    private static long getDayTime(String startTime, String endTime, long dayTime) {
        try {
            // Adds end minus start, in milliseconds, to the running total. On any parse failure
            // the total is returned unchanged.
            long stime = toTimestamp(startTime, DatePattern.PURE_DATETIME_PATTERN);
            long etime = toTimestamp(endTime, DatePattern.PURE_DATETIME_PATTERN);
            dayTime += etime - stime;
            return dayTime;
        } catch (Exception e) {

        }
        return dayTime;
    }

    /**
     * 得到时间戳
     *
     * @param time   时间
     * @param format 格式
     * @return 时间戳
     */
    private static long toTimestamp(String time, String format) {
        return DateUtil.parse(time, format).getTime();
    }

    /**
     * 转为到秒
     *
     * @param time   时间
     * @param format 格式
     * @return 秒
     */
    private static String toTimeSeconds(String time, String format) {
        // Epoch seconds as a decimal string, which getTripMileage parses back into an Integer.
        return String.valueOf(DateUtil.parse(time, format).getTime() / 1000);
    }

    /**
     * 设置最后一次新数据的gps时间
     *
     * @param tempGpsTime 最后的gps时间
     * @param dataMap     数据信息
     * @return 新时间
     * @throws ParseException 转换异常
     */
    private static String setLastGpsTime(String tempGpsTime, Map<String, String> dataMap) throws ParseException {
        // Only REALTIME lines, compared ignoring case, can move the last GPS time, so HISTORY
        // lines leave it alone. The later of the stored and current times is kept, so among
        // realtime lines the result does not depend on their order. A null stored time takes the
        // current one.
        String dataType = dataMap.get("params3");
        if (StrUtil.equalsAnyIgnoreCase(REALTIME, dataType)) {
            String tempTime = tempGpsTime;
            String gpsTime = FieldUtil.getGpsTime(dataMap);
            if (tempGpsTime != null) {
                long tempTimestamp = toTimestamp(tempGpsTime, DatePattern.PURE_DATETIME_PATTERN);
                long gpsTimestamp = toTimestamp(gpsTime, DatePattern.PURE_DATETIME_PATTERN);
                if (gpsTimestamp > tempTimestamp) {
                    tempTime = gpsTime;
                }
            } else {
                tempTime = gpsTime;
            }
            return tempTime;
        } else {
            return tempGpsTime;
        }
    }

    public static String alarmAddAll(String alarmJson1, String alarmJson2) {
        // Merges two stored alarms: the totals are added, and the alarm with the later lastTime
        // supplies every other field. Date.after is strict, so equal times pick the second alarm.
        Alarm alarm1 = JSONObject.parseObject(alarmJson1, Alarm.class);
        Alarm alarm2 = JSONObject.parseObject(alarmJson2, Alarm.class);
        Date lastTime1 = alarm1.getLastTime();
        Date lastTime2 = alarm2.getLastTime();
        int total = alarm1.getTotal() + alarm2.getTotal();
        if (lastTime1.after(lastTime2)) {
            alarm1.setTotal(total);
            return JSONObject.toJSONString(alarm1);
        }
        alarm2.setTotal(total);
        return JSONObject.toJSONString(alarm2);
    }

    /**
     * 将json字符串相加，json字符串包含相加数据
     *
     * @param json1 json1
     * @param json2 json2
     * @return 相加后json
     */
    public static String addAll(String json1, String json2) {
        // Merges two summary JSON strings field by field. Missing or blank values count as 0, and
        // long fields must hold integer text.
        JSONObject jsonObject1 = JSONObject.parseObject(json1);
        JSONObject jsonObject2 = JSONObject.parseObject(json2);
        JSONObject resultJson = new JSONObject();
        sumDoubelFromData(resultJson, jsonObject1, jsonObject2, "mileage");
        sumDoubelFromData(resultJson, jsonObject1, jsonObject2, "energy");
        sumDoubelFromData(resultJson, jsonObject1, jsonObject2, "electricQuantity");
        sumDoubelFromData(resultJson, jsonObject1, jsonObject2, "sumSpeed");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "charge");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "chargeTime");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "alarm");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "runTime");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "numSpeed");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "runDays");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "stopDays");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "totalLinkStatus");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "totalTermin");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "totalTermout");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "totalRealtime");
        sumLongFromData(resultJson, jsonObject1, jsonObject2, "totalHistory");

        // Snapshot fields are not summed. totalMileage and lastGpsTime come from the side with the
        // larger tableNameTime, and ties go to the second side. Example: times 5 and 3 take the
        // first side's values and keep 5.
        long time1 = jsonObject1.getLong("tableNameTime");
        long time2 = jsonObject2.getLong("tableNameTime");
        double mileage;
        String lastGpsTime;
        if (time1 - time2 > 0) {
            mileage = Double.parseDouble(StrUtil.blankToDefault(jsonObject1.getString("totalMileage"), "0"));
            lastGpsTime = jsonObject1.getString("lastGpsTime");
            resultJson.put("tableNameTime", time1);
        } else {
            mileage = Double.parseDouble(StrUtil.blankToDefault(jsonObject2.getString("totalMileage"), "0"));
            lastGpsTime = jsonObject2.getString("lastGpsTime");
            resultJson.put("tableNameTime", time2);
        }
        // A zero or blank totalMileage on the chosen side is left out rather than written as 0.
        if (mileage > 0) {
            resultJson.put("totalMileage", mileage);
        }
        if (StrUtil.isNotBlank(lastGpsTime)) {
            resultJson.put("lastGpsTime", lastGpsTime);
        }
        return resultJson.toJSONString();
    }

    /**
     * 按运行天数设置各项平均值和平均车速
     *
     * @param dataJson 数据
     */
    public static void setAvgFlag(JSONObject dataJson) {
        int runDays = 0;
        try {
            // getInteger returns null for an absent key, and unboxing it into an int throws, so
            // the catch leaves runDays at 0.
            runDays = dataJson.getInteger("runDays");
        } catch (Exception ignored) {

        }
        // Each average is the period total divided by runDays, with blank totals read as 0.
        dataJson.put("averageEnergy", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("energy"), "0")), runDays));
        dataJson.put("averageElectricQuantity", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("electricQuantity"), "0")), runDays));
        dataJson.put("averageMileage", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("mileage"), "0")), runDays));
        dataJson.put("averageCharge", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("charge"), "0")), runDays));
        dataJson.put("averageChargeTime", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("chargeTime"), "0")), runDays));
        dataJson.put("averageHistory", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("totalHistory"), "0")), runDays));
        dataJson.put("averageLinkStatus", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("totalLinkStatus"), "0")), runDays));
        dataJson.put("averageRealtime", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("totalRealtime"), "0")), runDays));
        dataJson.put("averageTermin", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("totalTermin"), "0")), runDays));
        dataJson.put("averageTermout", MathUtil.div(Double.valueOf(StrUtil.blankToDefault(dataJson.getString("totalTermout"), "0")), runDays));
        Integer numSpeed = Integer.valueOf(StrUtil.blankToDefault(dataJson.getString("numSpeed"), "0"));
        Double sumSpeed = Double.valueOf(StrUtil.blankToDefault(dataJson.getString("sumSpeed"), "0"));
        // Average speed divides the summed speed samples by their count, not by days. When either
        // total is not positive, the raw sum and count are dropped from the output.
        if (numSpeed > 0 && sumSpeed > 0) {
            dataJson.put("averageSpeed", MathUtil.div(sumSpeed, numSpeed.intValue()));
        } else {
            dataJson.remove("numSpeed");
            dataJson.remove("sumSpeed");
        }
    }


    /**
     * 从json中取出两个相加并保存到返回json中
     *
     * @param resultJson  返回json
     * @param jsonObject1 json1
     * @param jsonObject2 json2
     * @param key         键
     */
    private static void sumDoubelFromData(JSONObject resultJson, JSONObject jsonObject1, JSONObject
            jsonObject2, String key) {
        // Sums one key as doubles and treats blank or missing values as 0. The result is always
        // written, even when both sides are 0.
        String weekNum = StrUtil.blankToDefault(jsonObject1.getString(key), "0");
        String dayNum = StrUtil.blankToDefault(jsonObject2.getString(key), "0");
        resultJson.put(key, MathUtil.add(Double.parseDouble(weekNum), Double.parseDouble(dayNum)));
    }

    /**
     * 从json中取出两个相加并保存到返回json中
     *
     * @param resultJson  返回json
     * @param jsonObject1 json1
     * @param jsonObject2 json2
     * @param key         键
     */
    private static void sumLongFromData(JSONObject resultJson, JSONObject jsonObject1, JSONObject jsonObject2, String key) {
        // Same as the double version but parses as long, so a value such as 1.5 throws
        // NumberFormatException.
        String weekNum = StrUtil.blankToDefault(jsonObject1.getString(key), "0");
        String dayNum = StrUtil.blankToDefault(jsonObject2.getString(key), "0");
        resultJson.put(key, Long.parseLong(weekNum) + Long.parseLong(dayNum));
    }

    /**
     * side join消息合并功能（和昨日总程、最后的gps时间合并）
     *
     * @param yesterdayAndTodayJson 昨日和今日消息的合并（昨日总程，可能没有当天消息）
     * @param did                   设备id
     * @return rdd对
     */
    public static Tuple2<String, String> setTotalMileageAndLastGpsTime(Tuple2<Optional<String>, Optional<Tuple2<String, String>>> yesterdayAndTodayJson, String did) {
        // Joins one device's day result with the previous day's (totalMileage, lastGpsTime) pair;
        // either side may be absent. When today's side exists, totalMileage comes from today's
        // lastMileage, then from an existing totalMileage, and only then from yesterday's value.
        Optional<String> todayDataJson = yesterdayAndTodayJson._1;
        Optional<Tuple2<String, String>> yesterdayData = yesterdayAndTodayJson._2;
        if (todayDataJson.isPresent()) {
            String todayJson = todayDataJson.get();
            JSONObject todayJsonObject = JSONObject.parseObject(todayJson);
            if (todayJsonObject.containsKey("lastMileage")) {
                todayJsonObject.put("totalMileage", todayJsonObject.getDouble("lastMileage"));
            } else if (!todayJsonObject.containsKey("totalMileage") && yesterdayData.isPresent() && StrUtil.isNotBlank(yesterdayData.get()._1)) {
                todayJsonObject.put("totalMileage", yesterdayData.get()._1);
            }
            //当天数据没有最后gps时间时，取昨天的最后gps时间
            if (!todayJsonObject.containsKey("lastGpsTime")) {
                // lastGpsTime is inherited only when today has none and yesterday's is non-blank.
                if (yesterdayData.isPresent() && StrUtil.isNotBlank(yesterdayData.get()._2)) {
                    todayJsonObject.put("lastGpsTime", yesterdayData.get()._2);
                }
            }
            // The key of the returned pair is the did given by the caller.
            return new Tuple2<>(did, todayJsonObject.toJSONString());
        } else {
            //没有当天消息，存昨天的总程和最后gps时间
            Tuple2<String, String> yesterdayTotalMileageAndLastGpsTime = yesterdayData.get();
            // Without today's data the output carries only did plus yesterday's non-blank values,
            // so a device with no messages still passes its odometer reading and last time
            // forward. Yesterday's side must be present here.
            JSONObject yesterdayJsonObject = new JSONObject();
            yesterdayJsonObject.put("did", did);
            if (StrUtil.isNotBlank(yesterdayTotalMileageAndLastGpsTime._1)) {
                yesterdayJsonObject.put("totalMileage", yesterdayTotalMileageAndLastGpsTime._1);
            }
            if (StrUtil.isNotBlank(yesterdayTotalMileageAndLastGpsTime._2)) {
                yesterdayJsonObject.put("lastGpsTime", yesterdayTotalMileageAndLastGpsTime._2);
            }
            return new Tuple2<>(did, yesterdayJsonObject.toJSONString());
        }
    }

    /**
     * 整理hbase数据
     */
    public static void alarmToPut(Alarm alarm, Map<String, Map<String, String>> infoMap) {
        // Expands one Alarm into one row per stored episode in the shared infoMap. Rows are keyed
        // by the md5 of did, the start time and the code, so a repeated episode with the same
        // device, time and code replaces the earlier entry.
        String did = alarm.getDid();
        String code = alarm.getCode();
        Integer level = alarm.getLevel();
        String name = alarm.getName();
        String alarmDetailListJson = alarm.getAlarmList();
        if (StrUtil.isNotBlank(alarmDetailListJson)) {
            // Episodes arrive as the JSON array of AlarmDetail written by getAlarmList, and each
            // becomes its own row.
            List<AlarmDetail> alarmDetailList = JSONObject.parseArray(alarmDetailListJson, AlarmDetail.class);
            for (AlarmDetail alarmDetail : alarmDetailList) {
                String startTime = alarmDetail.getStartTime();
                Map<String, String> putMap = new HashMap<>(16);
                putMap.put("did", did);
                putMap.put("code", code);
                putMap.put("level", String.valueOf(level));
                if (StrUtil.isNotBlank(name)) {
                    putMap.put("name", name);
                }
                //存开始时间
                String startLon = alarmDetail.getStartLon();
                String startLat = alarmDetail.getStartLat();
                if (StrUtil.isNotBlank(startLon) && StrUtil.isNotBlank(startLat)) {
                    putMap.put("startLon", startLon);
                    putMap.put("startLat", startLat);
                    // The start and end addresses cost one HTTP request each and are stored
                    // untrimmed. A row without both coordinates of a point gets no position or
                    // address for it.
                    String startAddress = HttpUtil.get(CONVERSION_URL.replace("{lon}", startLon).replace("{lat}", startLat));
                    if (StrUtil.isNotBlank(startAddress)) {
                        putMap.put("startAddress", startAddress);
                    }
                }
                putMap.put("startTime", startTime);
                //存结束时间
                String endTime = alarmDetail.getEndTime();
                String endLon = alarmDetail.getEndLon();
                String endLat = alarmDetail.getEndLat();
                if (StrUtil.isNotBlank(endLon) && StrUtil.isNotBlank(endLat)) {
                    putMap.put("endLon", endLon);
                    putMap.put("endLat", endLat);
                    String endAddress = HttpUtil.get(CONVERSION_URL.replace("{lon}", endLon).replace("{lat}", endLat));
                    if (StrUtil.isNotBlank(endAddress)) {
                        putMap.put("endAddress", endAddress);
                    }
                }
                putMap.put("endTime", endTime);
                infoMap.put(SecureUtil.md5(did) + "_" + startTime + "_" + code, putMap);
                // The size check runs after each row; above 2000 entries the map is passed to
                // HbaseUtil.saveHbase with the names alarm and alarm.
                if (infoMap.size() > 2000) {
                    HbaseUtil.saveHbase("alarm", "alarm", infoMap);
                }
            }
        }
    }

    public static JSONObject getFlagMessage(List<String> dataList, String did, String dayTime, List<Alarm> alarmList, Map<String, List<String>> repeatMap) throws ParseException {
        // Builds one device's day summary from its raw lines. Alarm objects are added to the
        // caller's alarmList and duplicate groups to its repeatMap, and dataList is emptied.
        // Returns null when no line is a REALTIME or HISTORY message with a GPS time.
        JSONObject resultJson = new JSONObject();
        DateTime dateTime = DateUtil.parse(dayTime, DatePattern.PURE_DATE_PATTERN);
        // For a day D in yyyyMMdd form this is D followed by 235959. It ends open trips, charges
        // and alarm episodes on the last line.
        String lastTimeOfDay = DateUtil.endOfDay(dateTime).toString(DatePattern.PURE_DATETIME_PATTERN);
        resultJson.put("did", did);
        //速度统计
        SpeedMsg speedMsg = new SpeedMsg();
        //行程
        TripMsg tripMsg = new TripMsg();
        String firstMileage = null;
        String lastMileage = null;
        String firstChargeCount = null;
        String lastChangeCount = null;
        String firstTotalChargeCapacity = null;
        String lastTotalChargeCapacity = null;
        String lastGpsTime = null;
        long chargeTime = 0;
        //是否最后一行数据
        boolean lastLine = false;
        //是否正在充电
        boolean chargeFlag = false;
        //消息状态统计
        HashMap<String, Integer> statusMap = new HashMap<>();
        //充电记录列表
        LinkedList<Charge> chargeList = new LinkedList<>();
        //判断算法，如果有realtime消息，那么根据realtime消息的业务状态来切割行程时间，否则按速度来切
        Boolean jouneryState = null;
        // The first pass counts message types over every line but keeps, for the main pass, only
        // REALTIME or HISTORY lines (any case) that carry a GPS time.
        ArrayList<String> newDataList = new ArrayList<>();
        for (String data : dataList) {
            //将需要计算字段保存在map中，如车速，总里程等
            Map<String, String> map = JsonUtil.getMapFromLine(data);
            //保存各类状态数量
            getDateTypeCount(statusMap, map);
            String dataType = map.get("params3");
            //有GPS时间，且是实时或补发消息
            if ((StrUtil.equalsAnyIgnoreCase(dataType, REALTIME) || StrUtil.equalsAnyIgnoreCase(dataType, "HISTORY")) && StrUtil.isNotBlank(FieldUtil.getGpsTime(map))) {
                newDataList.add(data);
            }
        }
        // An empty filtered list ends processing before the caller's list is cleared.
        if (newDataList.size() == 0) {
            return null;
        }
        dataList.clear();
        //报警信息统计
        int alarmCount = 0;
        Map<String, List<AlarmDetail>> details = new HashMap<>();
        Set<String> preAlarms = new HashSet<>();
        Map<String, AlarmDetail> tempMap = new HashMap<>();
        //上一条消息，用于判断重复
        String preLine = null;
        //把数据排序
        newDataList.sort(new MyComparator());
        // Lines are ordered by MyComparator before this walk, and every tracker depends on that
        // order. The final index marks the line that closes open trips, charges and alarm
        // episodes.
        for (int i = 0; i < newDataList.size(); i++) {
            String line = newDataList.get(i);
            Map<String, String> dataMap = JsonUtil.getMapFromLine(line);
            // lastLine is set before the trackers run, so every helper can close its state on the
            // same final line.
            if (i == newDataList.size() - 1) {
                lastLine = true;
            }
            //记录首末总里程
            String totalMileage = FieldUtil.getTotalMileage(dataMap);
            // First and last readings keep only numeric values above 0, so zero or unreadable
            // readings never become the first or last value. The same rule applies to charge
            // capacity and to the charge counter.
            if (NumberUtil.isNumber(totalMileage) && Double.parseDouble(totalMileage) > 0) {
                lastMileage = totalMileage;
                if (firstMileage == null) {
                    firstMileage = totalMileage;
                }
            }
            String totalChargeCapacity = FieldUtil.getTotalChargeCapacity(dataMap);
            if (NumberUtil.isNumber(totalChargeCapacity) && Double.parseDouble(totalChargeCapacity) > 0) {
                lastTotalChargeCapacity = totalChargeCapacity;
                if (firstTotalChargeCapacity == null) {
                    firstTotalChargeCapacity = totalChargeCapacity;
                }
            }
            String chargeCount = FieldUtil.getChargingTimes(dataMap);
            if (NumberUtil.isNumber(chargeCount) && NumberUtil.parseInt(chargeCount) > 0) {
                lastChangeCount = chargeCount;
                if (firstChargeCount == null) {
                    firstChargeCount = chargeCount;
                }
            }
            // FieldUtil.getSpeed also receives speedMsg, whose sum and count give the average
            // speed after the loop.
            double speed = FieldUtil.getSpeed(speedMsg, dataMap);
            String gpsTime = FieldUtil.getGpsTime(dataMap);
            //故障统计计算
            getAlarmCount(dataMap, preAlarms, tempMap, details, lastTimeOfDay, lastLine);
            // Charging sessions: status "1" or "停车充电" opens a session at this line's time, and any
            // other non-blank status closes it; blank statuses keep the current state. A closed
            // session's duration is added to chargeTime once, on the line where it closes.
            String rechargeStatus = FieldUtil.getRechargeStatus(dataMap);
            //充电时长和充电次数
            if (!chargeFlag) {
                //停车充电
                if (StrUtil.isNotBlank(rechargeStatus) && (rechargeStatus.equals("1") || rechargeStatus.equals("停车充电"))) {
                    chargeFlag = true;
                    Charge charge = new Charge();
                    charge.setStartTime(gpsTime);
                    chargeList.add(charge);
                }
            } else {
                // The list is never empty while chargeFlag is set, because the flag is raised
                // together with adding a session.
                if (chargeList.size() > 0) {
                    Charge chargeListLast = chargeList.getLast();
                    //结束充电
                    if (StrUtil.isNotBlank(rechargeStatus) && (!rechargeStatus.equals("1") && !rechargeStatus.equals("停车充电"))) {
                        chargeFlag = false;
                        chargeListLast.setEndTime(gpsTime);
                    }
                    // A session still open on the last line ends at the last second of the day.
                    if (lastLine && chargeFlag) {
                        chargeFlag = false;
                        chargeListLast.setEndTime(lastTimeOfDay);
                    }
                    if (!chargeFlag) {
                        chargeTime += getChargeTime(chargeListLast);
                    }
                }
            }
            // Trips and the last GPS time use only lines whose location status is "0". Other lines
            // still count for mileage, charging, alarms and duplicates.
            if (StrUtil.equals("0", FieldUtil.getGPSLocationStatus(dataMap))) {
                String vehicleStatus = FieldUtil.getVehicleStatus(dataMap);
                String gpsLon = FieldUtil.getGpsLon(dataMap);
                String gpsLat = FieldUtil.getGpsLat(dataMap);
                String direction = FieldUtil.getDirection(dataMap);
                String motorRpm = FieldUtil.getMotorRpm(dataMap);
                String latitude = FieldUtil.getLatitude(dataMap);
                String longitude = FieldUtil.getLongitude(dataMap);
                //如果jourmeyState为空，就说明是第一条消息，如果有第一条无status消息，那么就根据车速来划段，否则就按状态来划段
                if (jouneryState == null) {
                    // The first located line fixes the splitting mode: a blank vehicle status
                    // selects speed-based splitting for the whole day, otherwise status-based.
                    if (StrUtil.isBlank(vehicleStatus)) {
                        jouneryState = true;
                    } else {
                        jouneryState = false;
                    }
                }
                // Both modes share tripMsg, so the mode must not change during the day; it is
                // decided only once above.
                if (jouneryState) {
                    //行程信息结算
                    setTripMsg(tripMsg, speed, gpsTime, lastLine, lastTimeOfDay, gpsLon, gpsLat, totalMileage, direction, motorRpm, longitude, latitude);
                } else {
                    //行程信息结算，根据行程状态来切割
                    setTripMsgByStatus(tripMsg, vehicleStatus, speed, gpsTime, lastLine, lastTimeOfDay, gpsLon, gpsLat, totalMileage, direction, motorRpm, longitude, latitude);
                }
                // Updated after trip handling, and only for located lines.
                lastGpsTime = setLastGpsTime(lastGpsTime, dataMap);
            }
            // Duplicate detection on lines starting with SUBMIT: a line whose GPS time equals the
            // 3014 value of the reference line joins the group keyed by time and did. The
            // reference advances only when the times differ, so lines A, B and C with one time
            // form a single group [A, B, C].
            if (line.startsWith("SUBMIT")) {
                if (null == preLine) {
                    preLine = line;
                } else {
                    Map<String, String> preMap = JsonUtil.getMapFromLine(preLine);
                    String preGpsTime = preMap.get("3014");
                    // Lines without a GPS time never join a group and become the new reference.
                    if (StrUtil.isNotBlank(preGpsTime) && StrUtil.isNotBlank(gpsTime) && StrUtil.equals(preGpsTime, gpsTime)) {
                        String key = gpsTime + "_" + did;
                        if (repeatMap.containsKey(key)) {
                            List<String> repeatLineList = repeatMap.get(key);
                            repeatLineList.add(line);
                        } else {
                            ArrayList<String> repeatList = new ArrayList<>();
                            repeatList.add(preLine);
                            repeatList.add(line);
                            repeatMap.put(key, repeatList);
                        }
                    } else {
                        preLine = line;
                    }
                }
            }
        }

        // Alarm episodes become Alarm objects, and alarmCount is the number of episodes excluding
        // allAlarm.
        alarmCount = getAlarmList(did, alarmList, alarmCount, details);
        //平均车速
        double sumSpeed = speedMsg.getSumSpeed();
        long sumNumSpeed = speedMsg.getSumNumSpeed();
        double avgSpeed;
        // A zero speed sum skips the division, so a day without counted speed gives 0 and writes
        // no speed fields.
        if (sumSpeed == 0) {
            avgSpeed = 0.0;
        } else {
            avgSpeed = MathUtil.div(sumSpeed, sumNumSpeed);
        }
        // firstMileage is non-null whenever lastMileage is, because both are set on the first
        // valid reading.
        if (lastMileage != null) {
            resultJson.put("firstMileage", Double.parseDouble(firstMileage));
            resultJson.put("lastMileage", Double.parseDouble(lastMileage));
        }
        if (lastChangeCount != null) {
            resultJson.put("firstCharge", Integer.parseInt(firstChargeCount));
            resultJson.put("lastCharge", Integer.parseInt(lastChangeCount));
        }
        if (lastTotalChargeCapacity != null) {
            resultJson.put("firstTotalChargeCapacity", Double.parseDouble(firstTotalChargeCapacity));
            resultJson.put("lastTotalChargeCapacity", Double.parseDouble(lastTotalChargeCapacity));
        }
        // journeyList and chargeList are stored as JSON text inside the result, and the trips are
        // also written to HBase before returning.
        resultJson.put("journeyList", JSONObject.toJSONString(tripMsg.getTripList()));
        resultJson.put("journeyMileage", tripMsg.getTripMileage());
        // runTime and chargeTime are written in seconds, truncated from the millisecond totals.
        resultJson.put("runTime", tripMsg.getTripTime() / 1000);
        //存hbase
        saveJourneyHbase(did, tripMsg, dayTime);
        resultJson.put("chargeList", JSONObject.toJSONString(chargeList));
        resultJson.put("chargeTime", chargeTime / 1000);
        setChargeTimes(resultJson);
        // Speed fields are left out entirely when no average was computed, and setAvgFlag and
        // addAll then read them as 0.
        if (avgSpeed != 0.0) {
            resultJson.put("averageSpeed", avgSpeed);
            resultJson.put("sumSpeed", sumSpeed);
            resultJson.put("numSpeed", sumNumSpeed);
        }
        resultJson.put("alarm", alarmCount);
        if (lastGpsTime != null) {
            resultJson.put("lastGpsTime", lastGpsTime);
        }
        // Status counts are added last. Energy and electricity are not set here but by
        // getEnergyAndElectric.
        addStatusMessage(resultJson, statusMap, did);
        return resultJson;
    }

    /**
     * 存journey的hbase
     * 行程段数据
     * journey 每段行程的详细信息
     * journeyInfo 每段行程的点轨迹
     */
    private static void saveJourneyHbase(String did, TripMsg tripMsg, String dayTime) {
        // Writes the day's trips under row did_dayTime: journey holds the trip list, and
        // journeyInfo holds each trip's point list in the same order. Days without finished trips
        // write nothing.
        List<Trip> tripList = tripMsg.getTripList();
        if (CollUtil.isEmpty(tripList)) {
            return;
        }
        Map<String, String> dataMap = new HashMap<>(4);
        dataMap.put("journey", JSONObject.toJSONString(tripList));
        // Point lists are taken trip by trip, so the two columns line up by index.
        List<List<Map<String, String>>> pointList = tripList.stream().map(Trip::getPointList).collect(Collectors.toList());
        dataMap.put("journeyInfo", JSONObject.toJSONString(pointList));
        StaticLog.debug(JSONObject.toJSONString(dataMap));
        HbaseUtil.saveHbase("journey", "ne", did + "_" + dayTime, dataMap);
    }

    /**
     * 昨天的数据群发邮件
     */
    public static void sendMail(String dayTime, String dayTableName) {
        // Mails go out only when dayTime is yesterday by the current clock, so processing an older
        // day sends nothing. The repeat mail needs a non-empty result, while the term mail is sent
        // regardless.
        if (DateUtil.offsetDay(new DateTime(), -1).toString(DatePattern.PURE_DATE_FORMAT).equals(dayTime)) {
            List<Day> dayBeans = SparkApp.dayMapper.selectRepeat(dayTableName);
            // Converts the yyyyMMdd day into the yyyy-MM-dd form used in the mail text.
            String time = new DateTime(dayTime, DatePattern.PURE_DATE_PATTERN).toString(DatePattern.NORM_DATE_FORMAT);
            if (CollUtil.isNotEmpty(dayBeans)) {
                try {
                    MailUtil.sendRepeatMail(dayBeans, time);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Both term lists are read from the same day table as the repeat list.
            List<Day> termInList = SparkApp.dayMapper.selectTermIn(dayTableName);
            List<Day> termOutList = SparkApp.dayMapper.selectTermOut(dayTableName);
            MailUtil.sendTermMail(termInList, termOutList, time);
        }
    }
}
