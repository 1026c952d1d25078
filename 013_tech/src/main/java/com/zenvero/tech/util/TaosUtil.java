/*
 * Performs one TDengine batch write per call on a connection borrowed from the injected DataSource
 * and closed when the call ends. The caller's callback binds column data to the unwrapped
 * TSDBPreparedStatement. The batch is then added and executed. Any failure is logged with the
 * entity as JSON and the source line, then reported through MailUtil.sendErrorMail.
 */
package com.zenvero.tech.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.taosdata.jdbc.TSDBPreparedStatement;
import com.zenvero.tech.domain.BusinessInfoEntity;

import java.io.Serializable;
import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class TaosUtil implements Serializable {

    Log log = LogFactory.get();

    final DataSource dataSource;

    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void execute(String line, BusinessInfoEntity entity, String sql, TSDBPreparedStatementCallback callback) {
        try (Connection conn = dataSource.getConnection()) {
            TSDBPreparedStatement stmt = conn.prepareStatement(sql).unwrap(TSDBPreparedStatement.class);
            // The callback must bind every column before the add and execute steps, since each
            // call submits exactly one batch.
            callback.execute(stmt);
            stmt.columnDataAddBatch();
            stmt.columnDataExecuteBatch();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("error:{},business-info:{},line:{}", e.getMessage(), JSONUtil.toJsonStr(entity), line);
            MailUtil.sendErrorMail(new DateTime().toString("yyyy-MM-dd HH:mm:ss"), e.getMessage());
        }
    }

}
