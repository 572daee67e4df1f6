// Stands in for a library that no registry serves: the sizes of an ObjectPool.
package com.haiwanwan.common.objectpool;

/**
 * The pool is split into partitionSize partitions, each holding between minSize and maxSize objects. An object
 * idle longer than maxIdleMilliseconds is disposed of while its partition holds more than minSize.
 */
public class PoolConfig {

    int partitionSize = 4;
    int minSize = 5;
    int maxSize = 20;
    int maxIdleMilliseconds = 300000;

    public void setPartitionSize(int partitionSize) {
        this.partitionSize = partitionSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMaxIdleMilliseconds(int maxIdleMilliseconds) {
        this.maxIdleMilliseconds = maxIdleMilliseconds;
    }
}
