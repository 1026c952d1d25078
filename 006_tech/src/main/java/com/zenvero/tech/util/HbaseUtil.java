/*
 * HBase helpers over one HbaseTool client built at class load from the zookeeper properties, which
 * also triggers SparkApp's static setup. getHex reads a single column for one row key,
 * saveHbaseBatch writes a batch and empties it, and delPreHbase deletes every row found in a
 * row-key range opened by a prefix.
 */
package com.zenvero.tech.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.spark.SparkApp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import sunyu.toolkit.hbase.util.HbaseTool;

import static com.zenvero.tech.util.Constants.HBASE_TABLE_GATEWAY;
import static com.zenvero.tech.util.Constants.HEX;
import static com.zenvero.tech.util.Constants.LOG;

public class HbaseUtil {
    /**
     * One client is shared by all calls in this JVM.
     */
    private static final HbaseTool hbaseTool = new HbaseTool(SparkApp.props.getStr("zookeeper"), SparkApp.props.getStr("zookeeper.znode.parent"), 10, 30);

    /**
     * 获取hbase中的hex字段
     *
     * @param rowKey
     * @return
     */
    public static String getHex(String rowKey) {
        // A blank row key, or a query with no rows, returns null; otherwise the column value of
        // the first returned row is returned, which may itself be null.
        if (StrUtil.isNotBlank(rowKey)) {
            String format = StrUtil.format("select {} from {}#{} where startRowKey = '{}' and stopRowKey = '{}'", HEX,
                    HBASE_TABLE_GATEWAY, LOG, rowKey, rowKey);

            List<Map<String, String>> select = hbaseTool.select(format);
            if (CollUtil.isNotEmpty(select)) {
                return select.get(0).get(HEX);
            }
        }
        return null;
    }


    /**
     * A failed write is printed and the batch is mailed as JSON instead of being rethrown, so the
     * caller continues either way.
     */
    public static void saveHbaseBatch(String tableName, String familyName, Map<String, Map<String, String>> infoMap) {
        if (MapUtil.isNotEmpty(infoMap)) {
            try {
                hbaseTool.put(tableName, familyName, infoMap);
            } catch (Exception e) {
                e.printStackTrace();
                //如果有异常，就把当前批次数据发送邮箱
                MailUtil.sendMail(new String[]{"ops@mail.example"},
                        "Hbase保存数据异常", JSONObject.toJSONString(infoMap), false);
            }
            // Clearing must stay after the mail call, because the mail body serializes this map;
            // the caller can then refill the same map for the next batch.
            infoMap.clear();
        }
    }

    /**
     * The stop key is the prefix plus '~', which follows the ASCII letters and digits, so for
     * prefix "ab" the range "ab" to "ab~" covers keys like "ab01" and "abZ". Blank row keys in the
     * result are dropped, and delete runs only when at least one remains.
     */
    public static void delPreHbase(String pre, String tableName, String familyName) {
        if (StrUtil.isNotBlank(pre)) {
            String format = StrUtil.format("select rowKey from {}#{} where startRowKey = '{}' and stopRowKey = '{}'",
                    tableName, familyName, pre, pre + "~"
            );
            List<Map<String, String>> select = hbaseTool.select(format);

            if (CollUtil.isNotEmpty(select)) {
                List<String> collect = select.stream()
                        .map(m -> m.get("rowKey"))
                        .filter(CharSequenceUtil::isNotBlank)
                        .collect(Collectors.toList());


                if (CollUtil.isNotEmpty(collect)) {
                    hbaseTool.delete(tableName, collect);
                }
            }
        }
    }
}
