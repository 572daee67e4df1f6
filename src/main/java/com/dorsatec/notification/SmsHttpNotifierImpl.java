/*
 * Sends SMS messages through an HTTP gateway. notify publishes an SmsMessage on the
 * "SmsNotifier.create" bus topic. sendSms, a persistent observer of that topic, fills the
 * configured URL template with credentials, sender, recipient and text, then issues a GET request.
 * Cell numbers are validated when the SmsMessage is built, so a bad number fails in the caller of
 * notify.
 */
package com.dorsatec.notification;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sms notifier on top of HTTP
 */

@Singleton
@AutoStart(role = "sms-notification")
public class SmsHttpNotifierImpl implements SmsNotifier {

    private static final Logger log = LoggerFactory.getLogger(SmsHttpNotifierImpl.class);

    @Property("sms.url")
    private String url;

    @Property("sms.user")
    private String user;

    @Property(value = "sms.pass", secure = true)
    private String pass;

    @Property("sms.from")
    private String from;

    /**
     * Prepended to every cell number, so cells are expected without a country prefix.
     */
    @Property(value = "sms.country.code", defaultValue = "27")
    private String countryCode;


    @Property("sms.extra")
    private String extraInfo;

    @In
    private MessageBus msg;


    @Observer(value = "SmsNotifier.create", persistent = true)
    public void sendSms(SmsMessage sms) {
        // With the default country code "27" and cell "821234567", "to" becomes "27821234567".
        // Sender and message text are URL-encoded before they are placed in the URL.
        Map map = Utils.toMap(new Object[]{
                "sms.user", user,
                "sms.pass", pass,
                "sms.extra", extraInfo,
                "from", Utils.encode((String) Utils.def(from, "")),
                "to", countryCode + sms.getCell(),
                "message", Utils.encode(sms.getMessage())
        });
        String smsUrl = Utils.interpolate(url, map);
        log.debug("Sending sms to {} : {}", sms.getCell(), sms.getMessage());
        // the interpolated url carries the credentials, so only the template is logged
        log.trace("Sending sms using: {}", url);
        // An error status from the gateway is turned into an exception.
        HttpRequest.get(smsUrl).execute().maybeThrowError().close();
    }


    @Override
    public void notify(String cell, String message) {
        msg.send("SmsNotifier.create", new SmsMessage(cell, message));
    }
}
