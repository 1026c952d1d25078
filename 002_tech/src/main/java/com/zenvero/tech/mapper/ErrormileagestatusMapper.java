/*
 * MyBatis mapper that writes a batch of Errormileagestatus rows into the table passed as tb_name.
 */
package com.zenvero.tech.mapper;

import com.zenvero.tech.bean.Errormileagestatus;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ErrormileagestatusMapper {

    int insertFromList(@Param("tb_name") String tbName, @Param("list") List<Errormileagestatus> list);

}
