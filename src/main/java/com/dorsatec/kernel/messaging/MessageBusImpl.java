/*
 * Delivers each sent message to the subscriptions registered under its event name. A spec such as
 * "A,B(filter)" becomes one Subscription listed under each of its events. On send, sync
 * subscriptions are invoked at once. Async ones are collected, and each persistent queue gets its
 * own saved copy of the message. Both groups are handed over by one dispatch task, which runs on
 * commit when a DbManager exists and immediately otherwise. The listener map, the queue map and
 * the id counter are shared by all senders and subscribers.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.dispatchers.persistence.MessagePersister;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-process MessageBus. Sync listeners run in the sender's thread before it returns; async
 * and persistent ones are handed over when the sender's transaction commits, async ones to a pool
 * of messaging.threads (10) threads, persistent ones to their MessageQueue.
 */
@Service
public class MessageBusImpl implements MessageBus {

    private static final Logger log = LoggerFactory.getLogger(MessageBusImpl.class);
    /**
     * Matches a header comparison such as "user == 'admin'": group 1 is the header name, group 2
     * the operator, group 3 the compared value, whose quotes are stripped later.
     */
    private static final Pattern EXPRESSION = Pattern.compile("(\\w+)\\s*(==|!=)\\s*(.+)");

    /**
     * A subscription spanning several events sits in several lists; copy-on-write lists let send
     * iterate while another thread subscribes or unsubscribes.
     */
    private final Map<String, List<Subscription>> listeners = new ConcurrentHashMap<>();
    private final Map<String, MessageQueue> queues = new ConcurrentHashMap<>();
    /**
     * Seeded from the clock in milliseconds times 1000, so a reading of 5,000 ms starts ids at
     * 5,000,000; restore can only raise it.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private final AtomicLong sent = new AtomicLong();
    private final ExecutorService async = Executors.newFixedThreadPool(Utils.prop(10, "messaging.threads"), threads("msg-async"));
    private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(Utils.prop(4, "messaging.queue.threads"), threads("msg-queue"));
    private final ExecutorService timed = Executors.newCachedThreadPool(threads("msg-timed"));
    /**
     * Looked up lazily and cached; volatile so a lookup made by one thread is seen by the others.
     */
    private volatile MessagePersister persister;
    private volatile DbManager db;

    @Override
    public void send(String event, Object value) {
        send(event, value, null);
    }

    @Override
    public void send(String event, Object value, Map<String, Object> headers) {
        Message<Object> message = new Message<>(getNextMessageId(), event, value, headers);
        // The counters are bumped even when no subscription listens to the event.
        sent.incrementAndGet();
        Monitoring.getMetric(LongMeter.class, "messaging").mark();
        List<Subscription> subs = listeners.get(event);
        if (subs == null) {
            return;
        }
        List<Subscription> later = new ArrayList<>();
        Set<String> queueNames = new LinkedHashSet<>();
        // Sync listeners run in this loop, so one that throws ends send before later subscriptions
        // and before any async or queued dispatch.
        for (Subscription sub : subs) {
            if (!sub.filter.test(message)) continue;
            // A set of names, so two handlers on one queue share a single saved copy of the
            // message.
            if (sub.queue != null) queueNames.add(sub.queue);
            else if (sub.sync) sub.invoke(message);
            else later.add(sub);
        }
        List<Message> queued = new ArrayList<>();
        for (String name : queueNames) {
            // Each queue's copy gets its own id and is saved now, while it joins the in-memory
            // queue only when dispatch runs.
            Message copy = message.copy(getNextMessageId());
            persister().save(name, copy);
            queued.add(copy);
        }
        if (later.isEmpty() && queued.isEmpty()) {
            return;
        }
        // Kept as a list so names.get(i) pairs with queued.get(i); both were filled in the same
        // order.
        List<String> names = new ArrayList<>(queueNames);
        Runnable dispatch = () -> {
            for (Subscription sub : later) async.execute(() -> deliver(sub, message));
            for (int i = 0; i < names.size(); i++) queue(names.get(i)).add(queued.get(i), false);
        };
        DbManager db = db();
        // Deferred until the sender's transaction commits; without a DbManager it runs right away.
        if (db != null) db.onCommit(dispatch);
        else dispatch.run();
    }

    private void deliver(Subscription sub, Message message) {
        // Errors are counted, logged and swallowed, so a failing async listener leaves the pool
        // thread and other deliveries untouched.
        try {
            sub.deliver(message);
            MessageQueue._processed.increase();
        } catch (Throwable e) {
            MessageQueue._failed.increase();
            log.error("Listener {} failed on {}", sub, message, e);
        }
    }

    @Override
    public void addListener(String eventSpec, MessageListener listener) {
        subscribe(new Subscription(eventSpec, listener, listenerMethod(listener), false, null, null));
    }

    @Override
    public void addSyncListener(String eventSpec, MessageListener listener) {
        subscribe(new Subscription(eventSpec, listener, listenerMethod(listener), true, null, null));
    }

    @Override
    public MessageHandler addPersistentListener(String queueId, String eventSpec, MessageListener listener) {
        return subscribe(new Subscription(eventSpec, listener, listenerMethod(listener), false, queueId, null));
    }

    @Override
    public void removeHandler(String queueId, MessageHandler handler) {
        // queueId is not consulted: the handler is removed by identity from every event list and
        // every queue.
        unsubscribe(sub -> sub == handler);
    }

    @Override
    public void addObserver(Object bean, Method method) {
        Observer observer = method.getAnnotation(Observer.class);
        // A persistent observer's queue is named after its declaring class and method, e.g.
        // "Foo.bar"; it is sync only when neither async nor persistent.
        String queue = observer.persistent() ? method.getDeclaringClass().getSimpleName() + "." + method.getName() : null;
        for (String spec : observer.value()) {
            subscribe(new Subscription(spec, bean, method, !observer.async() && queue == null, queue, observer));
        }
    }

    @Override
    public void removeObservers(Object bean) {
        unsubscribe(sub -> sub.observer != null && sub.target == bean);
    }

    private Subscription subscribe(Subscription sub) {
        log.debug("Subscribing {}", sub);
        for (String event : sub.events) {
            listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(sub);
        }
        if (sub.queue != null) {
            persister();
            MessageQueue queue = queue(sub.queue);
            queue.handlers.add(sub);
            // Asks the new or existing queue to schedule its work with no delay, so messages
            // already there are picked up by the added handler.
            queue.schedule(0);
        }
        return sub;
    }

    private void unsubscribe(Predicate<Subscription> which) {
        for (List<Subscription> subs : listeners.values()) subs.removeIf(which);
        for (MessageQueue queue : queues.values()) queue.handlers.removeIf(which);
    }

    @Override
    public MessageQueue getQueue(String name) {
        return queues.get(name);
    }

    @Override
    public List<MessageQueue> getQueues() {
        return new ArrayList<>(queues.values());
    }

    @Override
    public long getNextMessageId() {
        return ids.incrementAndGet();
    }

    /**
     * Puts back a message the persister read from the database; it counts as failed when it used up
     * its retries.
     */
    public void restore(String queue, Message message) {
        // Raises the counter to at least the restored id, so ids issued later do not collide with
        // restored ones.
        ids.accumulateAndGet(message.getMessageId(), Math::max);
        // The second argument is true once the retries reach messaging.retries (5 by default).
        queue(queue).add(message, message.getRetries() >= Utils.prop(5, "messaging.retries"));
    }

    MessageQueue queue(String name) {
        return queues.computeIfAbsent(name, n -> new MessageQueue(n, this));
    }

    ScheduledFuture<?> worker(Runnable task, long delay) {
        // A negative delay is clamped to zero.
        return workers.schedule(task, Math.max(delay, 0), TimeUnit.MILLISECONDS);
    }

    /**
     * The persister from the Kernel, or one that keeps nothing while there is none.
     */
    MessagePersister persister() {
        MessagePersister p = persister;
        // Without a persister in the Kernel a fresh no-op one is returned and nothing is cached,
        // so one registered later is still found.
        if (p == null) {
            p = Kernel.safeGet(MessagePersister.class);
            if (p == null) return new MessagePersister();
            persister = p;
        }
        return p;
    }

    private DbManager db() {
        // Cached only once found; a null result is looked up again on the next call.
        if (db == null) db = Kernel.safeGet(DbManager.class);
        return db;
    }

    private static ThreadFactory threads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            // Daemon threads, so these pools do not keep the JVM alive.
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Parses the bracketed filter of an event spec.
     */
    private static Predicate<Message<?>> filter(String filter) {
        if ("LOCAL".equals(filter)) {
            return Message::isLocal;
        }
        // Three forms: "LOCAL", a header comparison, else a named filter from Message.FILTERS,
        // looked up at each message; an unknown name warns on each message and matches nothing.
        Matcher m = EXPRESSION.matcher(filter);
        if (m.matches()) {
            String header = m.group(1);
            boolean equals = m.group(2).equals("==");
            // Strips one leading and one trailing quote: "user == 'admin'" compares the header's
            // toString with admin.
            String value = m.group(3).trim().replaceAll("^['\"]|['\"]$", "");
            return message -> {
                Object actual = message.getHeaders().get(header);
                // A missing header counts as not equal, so "x != y" matches a message without
                // header x.
                return equals == (actual != null && actual.toString().equals(value));
            };
        }
        return message -> {
            Predicate<Map> named = Message.FILTERS.get(filter);
            if (named == null) log.warn("Unknown message filter: {}", filter);
            return named != null && named.test(message.getHeaders());
        };
    }

    private static Method listenerMethod(MessageListener listener) {
        // Bridge methods are skipped so the concrete parameter type, not Object, drives the type
        // check in invoke.
        for (Method m : listener.getClass().getMethods()) {
            if (m.getName().equals("newMessage") && m.getParameterCount() == 1 && !m.isBridge()) return m;
        }
        throw new IllegalArgumentException("No newMessage on " + listener);
    }

    @Override
    public String toString() {
        int count = 0;
        for (List<Subscription> subs : listeners.values()) count += subs.size();
        return "sent=" + sent + ", listeners=" + count + ", queues=" + queues.size();
    }

    /**
     * One listener or observer method on the events of one spec.
     */
    final class Subscription implements MessageHandler {

        /**
         * Ordered, with duplicate event names dropped.
         */
        final Set<String> events = new LinkedHashSet<>();
        final Predicate<Message<?>> filter;
        final boolean sync;
        final String queue;
        final Object target;
        final Observer observer;
        private final Method method;
        private final boolean unwrap;
        private final long timeout;

        Subscription(String spec, Object target, Method method, boolean sync, String queue, Observer observer) {
            spec = spec.trim();
            // "A,B(user == x)" gives filter "user == x" and events A and B; a spec starting with
            // "(" has open 0 and is taken wholly as event names.
            int open = spec.lastIndexOf('(');
            if (spec.endsWith(")") && open > 0) {
                this.filter = filter(spec.substring(open + 1, spec.length() - 1).trim());
                spec = spec.substring(0, open);
            } else {
                this.filter = message -> true;
            }
            for (String event : spec.split(",")) {
                if (!event.trim().isEmpty()) events.add(event.trim());
            }
            this.target = target;
            this.method = method;
            this.sync = sync;
            this.queue = queue;
            this.observer = observer;
            this.unwrap = observer != null ? observer.unwrap() : method.isAnnotationPresent(Unwrap.class);
            Timeout t = method.getAnnotation(Timeout.class);
            // The @Timeout value is interpolated and parsed as milliseconds; absent or zero means
            // no limit.
            this.timeout = t == null ? 0 : Long.parseLong(Utils.interpolate(t.value()).trim());
            method.setAccessible(true);
        }

        boolean accepts(String event) {
            return events.contains(event);
        }

        /**
         * Runs the listener away from the sender: in a transaction when there is a database, and
         * interrupted after the @Timeout. A queue's handler gets none: its units of work commit on
         * their own (e.g. the history of a failed try it then throws for a retry), and what its
         * lookups left open is committed or rolled back with it.
         */
        void deliver(Message message) throws Exception {
            Runnable call = () -> {
                // Three paths: no database, a transaction of its own via TxTemplate, or, for a
                // queue handler, commit or rollback of the current one.
                DbManager db = db();
                if (db == null) invoke(message);
                else if (queue == null) TxTemplate.execute((TxCallback) tx -> invoke(message));
                else try {
                    invoke(message);
                    db.commitTx();
                } catch (RuntimeException | Error e) {
                    db.rollbackTx();
                    throw e;
                }
            };
            if (timeout <= 0) {
                call.run();
                return;
            }
            // On timeout the call is cancelled with interruption and a TimeoutException naming
            // subscription and message is thrown; a failure is rethrown as its cause when that is
            // an Exception.
            Future<?> future = timed.submit(call);
            try {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                throw new TimeoutException(this + " timed out after " + timeout + "ms on " + message);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        /**
         * Calls the method with nothing, the Message or its value, as it takes; skips a value of
         * another type.
         */
        void invoke(Message message) {
            Object[] args = {};
            if (method.getParameterCount() == 1) {
                Class<?> type = ClassUtils.primitiveToWrapper(method.getParameterTypes()[0]);
                // With unwrap and a non-Message parameter the value is passed, else the message;
                // e.g. unwrap, a String parameter and an Integer value skip the call, while a null
                // value is passed through.
                Object arg = !unwrap || Message.class.isAssignableFrom(type) ? message : message.getValue();
                if (arg != null && !type.isInstance(arg)) {
                    log.debug("{} skips {}: not a {}", this, message, type.getName());
                    return;
                }
                args = new Object[] {arg};
            }
            try {
                method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the listener's own exception; checked ones are wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            // Reads like "com.x.Foo.bar[A, B] async", or "queue Foo.bar" for a persistent one.
            return target.getClass().getName() + "." + method.getName() + events + (queue == null ? sync ? " sync" : " async" : " queue " + queue);
        }
    }
}
