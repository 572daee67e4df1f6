package com.dorsatec.kernel.messaging;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * An event sent on the MessageBus: its name, value and headers. Values going to persistent queues
 * must be Serializable.
 */
public class Message<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Named header filters usable in event specs, e.g. "Document.create (JARS)".
     */
    public static Map<String, Predicate<Map>> FILTERS = new ConcurrentHashMap<>();

    /**
     * This JVM; the LOCAL filter passes only messages that started here.
     */
    static final String NODE = ManagementFactory.getRuntimeMXBean().getName();

    private long messageId;
    private String event;
    private T value;
    private HashMap<String, Object> headers;
    private int retries;
    private String origin = NODE;
    /**
     * Earliest time a queued message is tried again.
     */
    transient long notBefore;

    public Message(long messageId, String event, T value, Map<String, Object> headers) {
        this.messageId = messageId;
        this.event = event;
        this.value = value;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    /**
     * The same event under another id, for a second queue.
     */
    Message<T> copy(long id) {
        Message<T> copy = new Message<>(id, event, value, headers);
        copy.origin = origin;
        return copy;
    }

    public T getValue() {
        return value;
    }

    public String getEvent() {
        return event;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Long getMessageId() {
        return messageId;
    }

    /**
     * Failed attempts so far.
     */
    public int getRetries() {
        return retries;
    }

    void setRetries(int retries) {
        this.retries = retries;
    }

    boolean isLocal() {
        return NODE.equals(origin);
    }

    @Override
    public String toString() {
        return "Message[" + messageId + " " + event + "=" + value + "]";
    }
}
