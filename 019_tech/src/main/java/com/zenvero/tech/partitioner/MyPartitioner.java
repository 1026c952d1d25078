/*
 * A HashPartitioner with a caller-given partition count, registered with Kryo by SparkApp.
 */
package com.zenvero.tech.partitioner;

import java.io.Serializable;

import org.apache.spark.HashPartitioner;

public class MyPartitioner extends HashPartitioner implements Serializable {
    public MyPartitioner(int partitions) {
        super(partitions);
    }
}
