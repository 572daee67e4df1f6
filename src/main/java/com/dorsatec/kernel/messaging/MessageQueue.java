package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.monitoring.WindowCounter;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent queue: its messages are handled one at a time, in order, by the queue's handlers.
 * A failed message is tried again after messaging.retry.interval seconds (60), up to
 * messaging.retries times (5); then it waits in the failed list for reprocess or clear.
 */
public class MessageQueue {

    private static final Logger log = LoggerFactory.getLogger(MessageQueue.class);

    /**
     * Deliveries failed and done over the last messaging.window.minutes (60), for the health check.
     */
    public static WindowCounter _failed = new WindowCounter(Utils.prop(60, "messaging.window.minutes"));
    public static WindowCounter _processed = new WindowCounter(Utils.prop(60, "messaging.window.minutes"));

    private String name;
    private int pending;
    private int failed;
    private long processed;
    private String lastError;

    private final transient MessageBusImpl bus;
    private final transient List<Message> queue = new ArrayList<>();
    private final transient List<Message> failures = new ArrayList<>();
    final transient List<MessageBusImpl.Subscription> handlers = new CopyOnWriteArrayList<>();
    private transient boolean running;
    private transient ScheduledFuture<?> planned;

    MessageQueue(String name, MessageBusImpl bus) {
        this.name = name;
        this.bus = bus;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a message, failed or to do, and starts the worker if needed.
     */
    synchronized void add(Message message, boolean failed) {
        if (failed) {
            failures.add(message);
        } else {
            queue.add(message);
        }
        count();
        schedule(0);
    }

    /**
     * Puts the failed messages back in the queue with their retries reset.
     */
    public synchronized void reprocess() {
        for (Message message : failures) {
            message.setRetries(0);
            message.notBefore = 0;
            bus.persister().update(message);
            queue.add(message);
        }
        failures.clear();
        count();
        schedule(0);
    }

    /**
     * Drops every message of the queue, failed or waiting, also from the database.
     */
    public synchronized void clear() {
        for (Message message : queue) bus.persister().delete(message);
        for (Message message : failures) bus.persister().delete(message);
        queue.clear();
        failures.clear();
        count();
    }

    synchronized void schedule(long delay) {
        // a run planned for a failed message's retry is brought forward for a message due sooner
        if (running && planned.getDelay(TimeUnit.MILLISECONDS) > delay && planned.cancel(false)) running = false;
        if (!running && !handlers.isEmpty() && !queue.isEmpty()) {
            running = true;
            planned = bus.worker(this::drain, delay);
        }
    }

    private void count() {
        pending = queue.size();
        failed = failures.size();
    }

    /**
     * Runs the messages that are due, then plans the next run for the first one waiting.
     */
    private void drain() {
        while (true) {
            Message message = null;
            long next = Long.MAX_VALUE;
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Message m : queue) {
                    if (m.notBefore <= now) {
                        message = m;
                        break;
                    }
                    next = Math.min(next, m.notBefore);
                }
                if (message == null || handlers.isEmpty()) {
                    running = false;
                    if (next != Long.MAX_VALUE && !handlers.isEmpty()) schedule(next - now);
                    return;
                }
            }
            handle(message);
        }
    }

    private void handle(Message message) {
        try {
            for (MessageBusImpl.Subscription handler : handlers) {
                if (handler.accepts(message.getEvent())) handler.deliver(message);
            }
            synchronized (this) {
                queue.remove(message);
                processed++;
                count();
            }
            _processed.increase();
            bus.persister().delete(message);
        } catch (Throwable e) {
            _failed.increase();
            lastError = e.toString();
            message.setRetries(message.getRetries() + 1);
            boolean gaveUp = message.getRetries() >= Utils.prop(5, "messaging.retries");
            log.warn("Queue {} failed {} (try {}{})", name, message, message.getRetries(), gaveUp ? ", giving up" : "", e);
            synchronized (this) {
                if (gaveUp) {
                    queue.remove(message);
                    failures.add(message);
                } else {
                    message.notBefore = System.currentTimeMillis() + Utils.prop(60, "messaging.retry.interval") * 1000L;
                }
                count();
                // under the lock, so that a reprocess or clear of the message waits for its row
                bus.persister().update(message);
            }
        }
    }

    @Override
    public String toString() {
        return name + " (pending=" + pending + ", failed=" + failed + ", processed=" + processed + ")";
    }
}
