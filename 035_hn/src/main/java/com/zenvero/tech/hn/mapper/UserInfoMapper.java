/*
 * Reads every row of t_hunan_receive_user from the "vehicle" data source and maps its columns by
 * name onto User objects.
 */
package com.zenvero.tech.hn.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.zenvero.tech.hn.entity.User;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@DS("vehicle")
public interface UserInfoMapper {

    @Select(
            "select * from t_hunan_receive_user"
    )
    List<User> getAllUser();
}
