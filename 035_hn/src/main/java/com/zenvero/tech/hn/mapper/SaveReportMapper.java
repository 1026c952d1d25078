/*
 * MyBatis mapper that writes JSON payloads into six report tables, one insert per table, and adds
 * two reads and an upsert of edited registration content. Each insert copies a JsonEntity's id,
 * data and accessId into uuid, content and accessId, and the database stamps insertTime with
 * NOW(). The interface has no @DS annotation, so it is not pinned to the "vehicle" data source
 * that VehicleMapper names.
 */
package com.zenvero.tech.hn.mapper;

import com.zenvero.tech.hn.entity.JsonEntity;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SaveReportMapper {

    /**
     * Returns the row count MyBatis reports, which is 1 when a single row is inserted.
     */
    @Insert(
            {
                    "<script>",
                    "insert into t_reg_vme(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveRegVME(JsonEntity jsonEntity);

    @Insert(
            {
                    "<script>",
                    "insert into t_job_img(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveJobImg(JsonEntity jsonEntity);

    @Insert(
            {
                    "<script>",
                    "insert into t_vehicle_pos(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveVehiclePos(JsonEntity jsonEntity);

    @Insert(
            {
                    "<script>",
                    "insert into t_vehicle_job(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveVehicleJob(JsonEntity jsonEntity);

    @Insert(
            {
                    "<script>",
                    "insert into t_vehicle_trace(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveVehicleTrace(JsonEntity jsonEntity);

    @Insert(
            {
                    "<script>",
                    "insert into t_job_plot(uuid, content, accessId, insertTime) values(#{id}, #{data}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveJobPlot(JsonEntity jsonEntity);

    /**
     * Aliasing content to data lets MyBatis fill JsonEntity.data, leaving id and accessId unset in
     * each result; every row is read with no filter.
     */
    @Select(
            "select content as data from t_reg_vme;"
    )
    public List<JsonEntity> getAllVme();

    /**
     * The did value goes into LIKE unchanged, so the caller supplies any wildcards: "%V01%"
     * matches content containing V01, while a bare "V01" matches only content equal to it.
     */
    @Select(
            "select content as data from t_vehicle_job where content like #{did}"
    )
    public List<JsonEntity> getAllTransferByDid(@Param("did")String did);


    /**
     * REPLACE INTO deletes any row that shares a primary or unique key before inserting, so MySQL
     * reports 1 affected row for a new key and 2 when an existing row was replaced.
     */
    @Update(
            {
                    "<script>",
                    "replace into t_reg_edit(did, content, accessId, insertTime) values(#{did}, #{content}, #{accessId}, NOW())",
                    "</script>"
            }
    )
    public int saveRegEdit(String did, String content, String accessId);
}
