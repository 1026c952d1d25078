/*
 * Keeps two static caches in Constants fresh each minute: usernames with passwords from the user
 * table, and device ids from a remote HTTP endpoint. Both are updated in place rather than
 * replaced, so other code reading them sees the current contents.
 */
package com.zenvero.tech.hn.scheduling;

import cn.hutool.http.HttpRequest;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.hn.entity.DeviceListResult;
import com.zenvero.tech.hn.entity.User;
import com.zenvero.tech.hn.mapper.UserInfoMapper;
import com.zenvero.tech.hn.util.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务
 */
@Component
@EnableScheduling
public class Scheduling {
    Log log= LogFactory.get();
    @Autowired
    UserInfoMapper userInfoMapper;
    @Value("${nj.getAll.url}")
    String getAllUrl;

    @Autowired
    ObjectMapper objectMapper;
    //每分钟同步用户信息
    @Scheduled(fixedDelay=1000*60)
    void syncUserInfo(){
        // Entries are added or overwritten here; entries with no matching row are removed afterwards.
        List<User> allUser = userInfoMapper.getAllUser();
        Set<String> names = new HashSet<>();
        allUser.forEach(user -> {
            names.add(user.getUsername());
            Constants.userMap.put(user.getUsername(),user.getPwd());
        });
        // Pruning through the key-set view removes the map entries too. For example, map {a,b}
        // with rows a and c becomes {a,b,c} after the puts, then {a,c}.
        Constants.userMap.keySet().retainAll(names);
    }

    @Scheduled(fixedDelay=1000*60)
    void syncVehicleInfo(){
        // The POST is sent with no body.
        String body = HttpRequest.post(getAllUrl).execute().body();
        try {
            DeviceListResult deviceListResult = objectMapper.readValue(body, new TypeReference<DeviceListResult>() {
            });
            deviceListResult.getData().forEach(did -> {
                if(!Constants.dids.contains(did)){
                    Constants.dids.add(did);
                }
            });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

}
