package com.dorsatec.kernel.messaging;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Sends events to listeners. An event spec names one or more events and may end in one filter in
 * brackets: LOCAL (sent on this node), a key of Message.FILTERS (tested on the headers) or a
 * header expression such as "docId == 7" or "node == 'System/templates'", e.g.
 * "Document.update_content, Document.create (nodeId == 7)".
 */
public interface MessageBus {

    void send(String event, Object value);

    void send(String event, Object value, Map<String, Object> headers);

    /**
     * The listener runs in a pool thread, after the sender's transaction commits.
     */
    void addListener(String eventSpec, MessageListener listener);

    /**
     * The listener runs in the sender's thread; its exceptions reach the sender.
     */
    void addSyncListener(String eventSpec, MessageListener listener);

    /**
     * The messages go through the queue of that id, kept in the database and retried on failure.
     */
    MessageHandler addPersistentListener(String queueId, String eventSpec, MessageListener listener);

    void removeHandler(String queueId, MessageHandler handler);

    /**
     * Subscribes an @Observer method of a service; used by the Kernel for every service it starts.
     */
    void addObserver(Object bean, Method method);

    /**
     * Drops the @Observer subscriptions of an object, when the Kernel destroys or unregisters it.
     */
    void removeObservers(Object bean);

    /**
     * The persistent queue of that name, or null.
     */
    MessageQueue getQueue(String name);

    List<MessageQueue> getQueues();

    long getNextMessageId();
}
