package com.zenvero.tech.uml.azkaban.hunan.consumer.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.UpdateBean;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

/**
 * 大数据的Mapper
 */
@Component
@DS("ne")
public interface BigDataMapper {
    /**
     * 根据表名查询最近7天内未删除的消息
     * @param tableName 表名
     * @return 单号，消息
     */
    @Select("select uuid,content from ${tableName} where del = 0 and insertTime BETWEEN DATE_SUB(NOW(), interval 7 day) and NOW()")
    List<Message> selectAllMessage(String tableName);
    /**
     * 更新完成标志
     * @param tableName 表名
     * @param updateList 需要更新的单号
     * @return 更新的条数
     */
    @Update({"<script>",
        "update ${tableName} set del = 1 where uuid in ",
        "<foreach collection='list' item='item' open='(' separator=',' close=')'>",
            "#{item}",
        "</foreach>",
            "</script>"
    })
    int updateDelStatus(@Param("tableName") String tableName, @Param("list") List<String> updateList);
    /**
     * 插入消息数据
     * @param tableName 表名
     * @param message 消息内容
     * @return 插入条数1代表成功
     */
    @Insert("insert into ${tableName}(uuid, content) values (#{message.uuid}, #{message.content})")
    int insertMessage(@Param("tableName") String tableName, @Param("message")Message message);


    /**
     * 新增作业任务
     * @param tb_name  表名
     * @param updateBean 作业数据
     */
    @Insert("<script>"+
        "insert into  ${tb_name} "+
            " <trim prefix=\"(\" suffix=\")\">"+
                " <if test=\"updateBean.jobArea !=null\">"+
                    " jobArea,"+
                    " </if> "+
                " <if test=\"updateBean.jobTime !=null\">"+
                    " jobTime,"+
                    " </if> "+
                " <if test=\"updateBean.totalDepth !=null\">"+
                    " totalDepth,"+
                    " </if> "+
                " <if test=\"updateBean.totalPercentOfPass !=null\">"+
                    " totalPercentOfPass,"+
                    " </if> "+
                " <if test=\"updateBean.totalPositionsSum !=null\">"+
                    " totalPositionsSum,"+
                    " </if> "+
                " <if test=\"updateBean.totalDryingWeight !=null\">"+
                    " totalDryingWeight,"+
                    " </if> "+
                " <if test=\"updateBean.totalBundleWeight !=null\">"+
                    " totalBundleWeight,"+
                    " </if> "+
                " <if test=\"updateBean.totalBundles !=null\">"+
                    " totalBundles,"+
                    " </if> "+
                " <if test=\"updateBean.totalDose !=null\">"+
                    " totalDose,"+
                    " </if> "+
                " <if test=\"updateBean.totalFertilization !=null\">"+
                    " totalFertilization,"+
                    " </if> "+
                " <if test=\"updateBean.totalPlotYield !=null\">"+
                    " totalPlotYield,"+
                    " </if> "+
                    " did,runState"+
            " </trim>"+
            " values"+
            " <trim prefix=\"(\" suffix=\")\">"+
                " <if test=\"updateBean.jobArea !=null\">"+
                    " #{updateBean.jobArea},"+
                    " </if> "+
                " <if test=\"updateBean.jobTime !=null\">"+
                    " #{updateBean.jobTime},"+
                    " </if> "+
                " <if test=\"updateBean.totalDepth !=null\">"+
                    " #{updateBean.totalDepth},"+
                    " </if> "+
                " <if test=\"updateBean.totalPercentOfPass !=null\">"+
                    " #{updateBean.totalPercentOfPass},"+
                    " </if> "+
                " <if test=\"updateBean.totalPositionsSum !=null\">"+
                    " #{updateBean.totalPositionsSum},"+
                    " </if> "+
                " <if test=\"updateBean.totalDryingWeight !=null\">"+
                " #{updateBean.totalDryingWeight},"+
                    " </if> "+
                " <if test=\"updateBean.totalBundleWeight !=null\">"+
                    " #{updateBean.totalBundleWeight},"+
                    " </if> "+
                " <if test=\"updateBean.totalBundles !=null\">"+
                    " #{updateBean.totalBundles},"+
                    " </if> "+
                " <if test=\"updateBean.totalDose !=null\">"+
                    " #{updateBean.totalDose},"+
                    " </if> "+
                " <if test=\"updateBean.totalFertilization !=null\">"+
                    " #{updateBean.totalFertilization},"+
                    " </if> "+
                " <if test=\"updateBean.totalPlotYield !=null\">"+
                    " #{updateBean.totalPlotYield},"+
                    " </if>"+
                    " #{updateBean.did},1"+
            "</trim>"+
    "</script>")
    void insertReport(@Param("tb_name") String tb_name,@Param("updateBean")UpdateBean updateBean);


    /**
     * 删除作业任务
     * @param tb_name 表名
     * @param did 作业单号
     */
    @Delete("delete from ${tb_name} where did = #{did}")
    void deleteReport(@Param("tb_name") String tb_name, @Param("did") String did);


    /**
     * 更新作业任务统计信息
     * @param tb_name 表名
     * @param updateBean 作业统计数据
     */
    @Update(
    "<script>"+
    "update ${tb_name}"+
      "  <set>"+
            "   <if test=\"updateBean.jobArea !=null\">"+
            "    jobArea = #{updateBean.jobArea},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.jobTime !=null\">"+
            "    jobTime = #{updateBean.jobTime},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalDepth !=null\">"+
            "    totalDepth = #{updateBean.totalDepth},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalPercentOfPass !=null\">"+
            "    totalPercentOfPass = #{updateBean.totalPercentOfPass},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalPositionsSum !=null\">"+
            "    totalPositionsSum = #{updateBean.totalPositionsSum},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalDryingWeight !=null\">"+
            "    totalDryingWeight = #{updateBean.totalDryingWeight},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalBundleWeight !=null\">"+
            "    totalBundleWeight = #{updateBean.totalBundleWeight},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalBundles !=null\">"+
            "    totalBundles = #{updateBean.totalBundles},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalDose !=null\">"+
            "    totalDose = #{updateBean.totalDose},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalFertilization !=null\">"+
            "    totalFertilization = #{updateBean.totalFertilization},"+
            "   </if>"+
                ""+
            "   <if test=\"updateBean.totalPlotYield !=null\">"+
            "    totalPlotYield = #{updateBean.totalPlotYield},"+
            "   </if>"+
                 ""+
            "   <if test=\"updateBean.totalJobMileage !=null\">"+
            "    totalJobMileage = #{updateBean.totalJobMileage},"+
            "   </if>"+
                ""+
            "  </set>"+
            "  where did = #{updateBean.did}"+
            "</script>"
    )
    void updateStat(@Param("tb_name") String tb_name,@Param("updateBean")UpdateBean updateBean);

    /**
     * 查询表是否存在
     * @param tb_name 表名
     * @return 表名
     */
    @Select("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='bigdata' and TABLE_NAME=#{tb_name}")
    String isTableExist(@Param("tb_name") String tb_name);


    /**
     * 查询作业任务总条数
     * @param tb_name 表名
     * @return 总条数count
     */
    @Select("select count(1) from ${tb_name} where  did = #{did}")
    int selectReportCount(@Param("tb_name") String tb_name,@Param("did")String did);

    /**
     * 查询已标记删除且插入时间超过7天的单号（最多500条）
     *
     * @param tableName 表名
     * @return 单号
     */
    @Select("select uuid from ${tableName} where del=1 and insertTime < DATE_SUB(NOW(),INTERVAL 7 day) limit 500")
    List<String> selectUuid(@Param("tableName") String tableName);


    /**
     * 根据单号批量删除数据
     *
     * @param tableName 表名
     * @param uuids 单号
     */
    @Delete({
            "<script>","delete from ${tableName} where uuid in ",
                "<foreach collection='uuids' item='item' open='(' separator=',' close=')'>",
                "#{item}",
            "</foreach>",
            "</script>"})
    void delByUuids(@Param(value = "tableName") String tableName, @Param(value = "uuids") List<String> uuids);
}
