package com.dorsatec.kernel.messaging.dispatchers.persistence;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageBusImpl;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the messages of persistent queues in the message table, one row per message holding the
 * serialized Message, until a handler takes it. At start the stored messages go back into their
 * queues. Without a database it keeps nothing.
 */
@Service
public class MessagePersister {

    private static final Logger log = LoggerFactory.getLogger(MessagePersister.class);

    @In
    private MessageBus bus;
    private volatile boolean enabled;

    @Start
    public void start() {
        if (Kernel.safeGet(DbManager.class) == null) {
            log.info("No database, persistent queues are kept in memory only");
            return;
        }
        enabled = true;
        List<com.dorsatec.data.Message> rows = TxTemplate.execute((TxCallbackReturn<List<com.dorsatec.data.Message>>) db -> db.list(com.dorsatec.data.Message.class));
        for (com.dorsatec.data.Message row : rows) {
            Message message = read(row.getData());
            if (message == null) {
                log.warn("Cannot read stored message {} of queue {}", row.getMessageId(), row.getQueue());
                continue;
            }
            ((MessageBusImpl) bus).restore(row.getQueue(), message);
        }
        log.info("Restored {} queued messages", rows.size());
    }

    /**
     * Stores a new message, in the sender's transaction when there is one.
     */
    public void save(String queue, Message message) {
        if (!enabled) return;
        byte[] data = write(message);
        if (data == null) return;
        com.dorsatec.data.Message row = new com.dorsatec.data.Message();
        row.setMessageId(message.getMessageId());
        row.setQueue(queue);
        row.setData(data);
        TxTemplate.execute((TxCallback) db -> db.insert(row));
    }

    /**
     * Stores the retries of a message again, in a transaction of its own: the row is written before
     * the queue can hand the message on, whose delivery deletes it.
     */
    public void update(Message message) {
        if (!enabled) return;
        byte[] data = write(message);
        if (data == null) return;
        TxTemplate.executeInNestedTx(db -> {
            com.dorsatec.data.Message row = db.find(com.dorsatec.data.Message.class, message.getMessageId());
            if (row != null) {
                row.setData(data);
                db.update(row);
            }
            return null;
        });
    }

    public void delete(Message message) {
        if (!enabled) return;
        TxTemplate.execute((TxCallback) db -> {
            com.dorsatec.data.Message row = db.find(com.dorsatec.data.Message.class, message.getMessageId());
            if (row != null) db.delete(row);
        });
    }

    /**
     * The serialized message, or null (logged) when its value or headers are not Serializable.
     */
    private byte[] write(Message message) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            log.warn("Message {} is not kept in the database: {}", message, e.toString());
            return null;
        }
    }

    private Message read(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Message) in.readObject();
        } catch (Exception e) {
            log.debug("Unreadable message", e);
            return null;
        }
    }
}
