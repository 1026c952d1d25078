package com.zenvero.tech.mapper;

import com.zenvero.tech.domain.BusinessInfoEntity;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Business info Mapper
 */
@Repository
public interface BusinessInfoMapper {

    /**
     * 查询did-相关信息
     *
     * @param did did
     * @return 业务信息
     */
    BusinessInfoEntity queryBusinessInfo(String did);

    /**
     * 查询所有did-相关信息
     *
     * @return did 表数据
     */
    List<BusinessInfoEntity> queryAllFarmBusiness();
}
