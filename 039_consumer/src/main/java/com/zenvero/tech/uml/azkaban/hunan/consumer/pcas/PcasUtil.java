/*
 * Converts Chinese province, city and district names into two-digit codes. At construction it
 * reads pcas-code.json from the classpath into a tree of maps keyed by name. Lookups carry state
 * in tempMap: getProvinceCode narrows it to that province's cities, getCityCode narrows it to that
 * city's districts, and getDistrictCode resets it. The three calls must therefore run in that
 * order for each address.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.pcas;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pcas.bean.ChildrenPcas;
import com.zenvero.tech.uml.azkaban.hunan.consumer.pcas.bean.MapPcas;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 省市县代码转换工具.
 */
public class PcasUtil {

    ObjectMapper objectMapper;
    /** 转换后的省市县数据 */
    private Map<String, MapPcas> transformMap;

    /** 保存上一级查询得到的下级数据 */
    private Map<String, MapPcas> tempMap;

    public PcasUtil(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        initMap();
        cleanTempMap();
    }

    /**
     * 初始化map
     */
    private void initMap() {
        StaticLog.debug("初始化省市县代码转换工具类");
        transformMap = new HashMap<>(128);
        String json = FileUtil.readString(ResourceUtil.getResource("pcas-code.json"), "UTF-8");
        try {
            List<ChildrenPcas> pcasBeanList = objectMapper.readValue(json, new TypeReference<List<ChildrenPcas>>() {
            });
            transformJsonToMap(pcasBeanList, transformMap);
        } catch (JsonProcessingException e) {
            StaticLog.error(e);
        }
    }

    /**
     * 递归取出json，转换为Map
     */
    private void transformJsonToMap(List<ChildrenPcas> pcasBeanList, Map<String, MapPcas> infoMap) {
        for (ChildrenPcas childrenPcas : pcasBeanList) {
            String name = childrenPcas.getName();
            String code = childrenPcas.getCode();

            MapPcas mapPcas = new MapPcas();
            // 如果代码长度小于6，说明需要递归放入children
            if (code.length() < 6) {
                List<ChildrenPcas> children = childrenPcas.getChildren();
                if (CollUtil.isNotEmpty(children)) {
                    Map<String, MapPcas> childrenMap = new HashMap<>();
                    transformJsonToMap(children, childrenMap);
                    mapPcas.setChildren(childrenMap);
                }
            }
            // Only the last two digits are kept. A city code 4301 is stored as "01", which is its
            // position within its parent, not the full code.
            mapPcas.setCode(code.substring(code.length() - 2));
            // Names are unique keys only within one level, so a repeated name under the same
            // parent overwrites the earlier entry.
            infoMap.put(name, mapPcas);
        }
    }

    /**
     * 清空tempMap，为了下次获取
     */
    private void cleanTempMap() {
        tempMap = new HashMap<>();
    }

    public String getProvinceCode(String provinceName) {
        if (StrUtil.isNotBlank(provinceName)) {
            MapPcas mapPcas = transformMap.getOrDefault(provinceName, new MapPcas());
            String code = mapPcas.getCode();
            if (StrUtil.isNotBlank(code)) {
                // Narrows the next getCityCode lookup to this province's children.
                tempMap = mapPcas.getChildren();
            } else {
                // An unknown province empties tempMap, so the following city and district lookups
                // find nothing.
                cleanTempMap();
            }
            return code;
        }
        return null;
    }

    public String getCityCode(String provinceName) {
        if (StrUtil.isNotBlank(provinceName)) {
            // Searches tempMap rather than the full tree, so a name is found only among the
            // children of the last matched province.
            MapPcas mapPcas = tempMap.getOrDefault(provinceName, new MapPcas());
            String code = mapPcas.getCode();
            if (StrUtil.isNotBlank(code)) {
                tempMap = mapPcas.getChildren();
            } else {
                cleanTempMap();
            }
            return code;
        }
        return null;
    }

    public String getDistrictCode(String provinceName) {
        if (StrUtil.isNotBlank(provinceName)) {
            MapPcas mapPcas = tempMap.getOrDefault(provinceName, new MapPcas());
            // Reset after every district lookup, whether it matched or not, so the next address
            // has to start again from getProvinceCode.
            cleanTempMap();
            return mapPcas.getCode();
        }
        return null;
    }
}
