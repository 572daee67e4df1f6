/*
 * Sends a text message to a cell number; SmsHttpNotifierImpl implements it over HTTP.
 */
package com.dorsatec.notification;

import com.dorsatec.kernel.service.ServiceInterface;

@ServiceInterface
public interface SmsNotifier {

    void notify(String cell, String message);

}
