// Stands in for a library that no registry serves: an object borrowed from an ObjectPool.
package com.haiwanwan.common.objectpool;

public class Poolable<T> {

    private final T object;
    private final ObjectPool<T> pool;
    final int partition;
    long lastAccess;

    Poolable(T object, ObjectPool<T> pool, int partition) {
        this.object = object;
        this.pool = pool;
        this.partition = partition;
        this.lastAccess = System.currentTimeMillis();
    }

    public T getObject() {
        return object;
    }

    /**
     * Hands the object back to its pool; it must not be used afterwards.
     */
    public void returnObject() {
        pool.returnObject(this);
    }
}
