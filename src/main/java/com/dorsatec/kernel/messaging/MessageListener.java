/*
 * The bus finds newMessage by reflection and calls it for each matching event.
 */
package com.dorsatec.kernel.messaging;

public interface MessageListener<T> {

    void newMessage(T message);
}
