/*
 * Contract for upserting a report into a caller-named table, updating stats there, and listing
 * strings by did.
 */
package com.zenvero.tech.service;

import com.zenvero.tech.bean.UpdateBean;

import java.util.List;

public interface FarmWorkService {

    void updateReport(String tb_name, String did, UpdateBean bean);

    void updateStat(String tb_name, UpdateBean bean);

    List<String> getVin(String did);

}
