/*
 * Gives each new message a messageId taken from getNextMessageId on message before the base class
 * persists it.
 */
package com.dorsatec.dao;

import com.dorsatec.data.Message;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DaoFor(Message.class)
public class MessageDao extends DaoImpl<Message> {
    private static final Logger log = LoggerFactory.getLogger(MessageDao.class);

    public MessageDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public Message create(Message entity) {
        // Set before super.create so the id is already on the entity when it is written.
        entity.setMessageId(message.getNextMessageId());
        return super.create(entity);
    }

}
