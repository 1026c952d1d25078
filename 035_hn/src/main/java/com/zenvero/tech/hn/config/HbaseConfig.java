/*
 * Builds the single HbaseTool bean from the ZooKeeper quorum and parent znode set in
 * configuration.
 */
package com.zenvero.tech.hn.config;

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
    public HbaseTool hbaseTool() {
        // The third argument is the processor count when the bean is created; for example, an
        // eight-core host passes 8.
        return new HbaseTool(zookeeper, znode, Runtime.getRuntime().availableProcessors());
    }

}
