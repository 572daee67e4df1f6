package com.dorsatec.utils.collections;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * A thread-safe FIFO buffer that keeps the most recent maxSize elements, dropping the oldest when full.
 */
public class SynchronizedBuffer extends org.apache.commons.collections.buffer.SynchronizedBuffer {

    public SynchronizedBuffer(int maxSize) {
        super(new CircularFifoBuffer(maxSize));
    }
}
