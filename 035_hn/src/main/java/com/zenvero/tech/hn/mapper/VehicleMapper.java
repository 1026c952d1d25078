/*
 * Runs the same statements as SaveReportMapper, but @DS("vehicle") sends each one to the "vehicle"
 * data source of the dynamic-datasource setup. The inserts copy a JsonEntity's id, data and
 * accessId into uuid, content and accessId of their table, and the database clock sets insertTime.
 * The reads return JsonEntity objects that carry only data.
 */
package com.zenvero.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.hn.entity.JsonEntity;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@DS("vehicle")
public interface VehicleMapper {

    /**
     * Uses the same column mapping as the other five inserts; the int result is the inserted row
     * count.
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
     * Reads all of t_reg_vme with no limit, so the result grows with the table.
     */
    @Select(
            "select content as data from t_reg_vme;"
    )
    public List<JsonEntity> getAllVme();

    /**
     * No wildcards are added here; a caller that wants a substring match must wrap did, for
     * example "%" + did + "%".
     */
    @Select(
            "select content as data from t_vehicle_job where content like #{did}"
    )
    public List<JsonEntity> getAllTransferByDid(@Param("did")String did);


    /**
     * Annotated as an update but issues REPLACE, which keeps at most one row per unique key value;
     * the count is 2 when an old row was removed first.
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
