/*
 * Builds one shared HbaseTool bean from the ZooKeeper quorum and parent znode properties, with the
 * machine's available processor count as its third argument.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.config.hbase;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.hbase.util.HbaseTool;

@Configuration
public class HbaseConfig {
    @Value("${hbase.zookeeper.quorum}")
    String zookeeper;
    @Value("${zookeeper.znode.parent}")
    String znode;
    @Bean
    public HbaseTool hbaseTool(){
        // The processor count is read only once, when Spring creates this bean.
        return new HbaseTool(zookeeper, znode, Runtime.getRuntime().availableProcessors());
    }
}
