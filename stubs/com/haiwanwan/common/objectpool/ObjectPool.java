// Stands in for a library that no registry serves: a partitioned pool handing each object to one thread at a time.
package com.haiwanwan.common.objectpool;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectPool<T> {

    private final PoolConfig config;
    private final ObjectFactory<T> factory;
    private final LinkedBlockingDeque<Poolable<T>>[] partitions;
    private final AtomicInteger[] sizes;

    @SuppressWarnings("unchecked")
    public ObjectPool(PoolConfig config, ObjectFactory<T> factory) {
        this.config = config;
        this.factory = factory;
        int n = Math.max(1, config.partitionSize);
        partitions = new LinkedBlockingDeque[n];
        sizes = new AtomicInteger[n];
        for (int i = 0; i < n; i++) {
            partitions[i] = new LinkedBlockingDeque<>();
            sizes[i] = new AtomicInteger();
            for (int j = 0; j < config.minSize; j++) {
                sizes[i].incrementAndGet();
                partitions[i].addLast(new Poolable<>(factory.create(), this, i));
            }
        }
    }

    /**
     * Takes an idle object of the calling thread's partition, makes a new one while the partition is below
     * maxSize, and otherwise waits until one is returned.
     */
    public Poolable<T> borrowObject() {
        int p = (int) (Thread.currentThread().getId() % partitions.length);
        while (true) {
            Poolable<T> item = partitions[p].pollFirst();
            if (item == null) {
                if (sizes[p].incrementAndGet() <= Math.max(1, config.maxSize)) {
                    try {
                        return new Poolable<>(factory.create(), this, p);
                    } catch (RuntimeException e) {
                        sizes[p].decrementAndGet();
                        throw e;
                    }
                }
                sizes[p].decrementAndGet();
                try {
                    item = partitions[p].takeFirst();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a pooled object", e);
                }
            }
            if (factory.validate(item.getObject())) {
                return item;
            }
            discard(item);
        }
    }

    void returnObject(Poolable<T> item) {
        long now = System.currentTimeMillis();
        item.lastAccess = now;
        LinkedBlockingDeque<Poolable<T>> partition = partitions[item.partition];
        partition.addFirst(item);
        // the least recently used objects sit at the end; those idle too long go while above minSize
        Poolable<T> last;
        while (sizes[item.partition].get() > config.minSize && (last = partition.peekLast()) != null
                && now - last.lastAccess > config.maxIdleMilliseconds && partition.removeLastOccurrence(last)) {
            discard(last);
        }
    }

    private void discard(Poolable<T> item) {
        sizes[item.partition].decrementAndGet();
        factory.destroy(item.getObject());
    }
}
