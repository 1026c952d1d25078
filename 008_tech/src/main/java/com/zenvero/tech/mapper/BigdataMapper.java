/*
 * MyBatis mapper whose single updateStatus call binds device id, command number, image name,
 * numeric status and content as named statement parameters.
 */
package com.zenvero.tech.mapper;

import org.apache.ibatis.annotations.Param;

public interface BigdataMapper {
    void updateStatus(@Param("did") String did,
                      @Param("commandNo") String commandNo,
                      @Param("imageName") String imageName,
                      @Param("status") int status,
                      @Param("content") String content);
}
