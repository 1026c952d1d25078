/*
 * MyBatis mapper on the vehicle datasource over the message tables; the table name is spliced into
 * the SQL text and the uuids are bound as parameters. A reader takes up to 1000 rows with del 0,
 * oldest insertTime first, then either deletes them or sets del to 1 by uuid, so a handled batch
 * drops out of the next selection.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The messages 035 keeps (t_vehicle_pos, t_vehicle_trace, t_vehicle_job, t_job_plot, t_job_img,
 * t_reg_vme): those not handled yet, a batch at a time, and their removal once handled.
 */
@DS("vehicle")
public interface VehicleMapper {

    @Select("select uuid, content from ${table} where del = 0 order by insertTime limit 1000")
    List<Message> selectAllMessage(@Param("table") String table);

    @Delete({"<script>", "delete from ${table} where uuid in ",
            "<foreach collection='uuids' item='item' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    int delete(@Param("table") String table, @Param("uuids") List<String> uuids);

    /**
     * Keeps the row with del set to 1; the consumer test expects this for jobs, plots and
     * registrations, while positions, traces and images are deleted.
     */
    @Update({"<script>", "update ${table} set del = 1 where uuid in ",
            "<foreach collection='uuids' item='item' open='(' separator=',' close=')'>#{item}</foreach>", "</script>"})
    int updateDelStatus(@Param("table") String table, @Param("uuids") List<String> uuids);
}
