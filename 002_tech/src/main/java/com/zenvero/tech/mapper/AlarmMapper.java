/*
 * MyBatis mapper for alarm and car-alarm rows in tables chosen per call through tb_name. Each
 * insert takes a whole batch as one list. The @Param names tb_name, list and regex must match the
 * names the mapped SQL uses.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Alarm;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlarmMapper {
    List<Alarm> selectAll(@Param("tb_name") String tb_name);

    List<Alarm> selectCarAll(@Param("tb_name") String tb_name);

    int insertDayFromList(@Param("tb_name") String tb_name, @Param("list") List<Alarm> list);

    int insertDayCarAlarmFromList(@Param("tb_name") String tb_name, @Param("list") List<Alarm> list);

    int insertAlarmFromList(@Param("tb_name") String tb_name, @Param("list") List<Alarm> list);

    int insertCarAlarmFromList(@Param("tb_name") String tb_name, @Param("list") List<Alarm> list);

    String checkTnameExist(@Param("tb_name") String tb_name);

    List<String> selectTableName(@Param("regex") String regex);
}
