/*
 * Contract for message handlers: processMessage takes a Message and a delete list owned by the
 * caller, and getTableName names the handler's table.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.process;

import com.zenvero.tech.uml.azkaban.hunan.consumer.pojo.Message;

import java.io.IOException;
import java.util.List;

public interface MyProcess {

    void processMessage(Message message, List<String> deleteList) throws RuntimeException, IOException;

    String getTableName();
}
