package com.dorsatec.notification;

import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.utils.EmailDTO;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

/**
 * Interface used to send email, either immediately or through a queue.
 */
@ServiceInterface
public interface EmailNotifier {
    
    /**
     * Send a prepared mail.
     * @deprecated don't use the send(), use queue() instead.
     * @param mail
     */
    @Deprecated
    void send(Email mail);
    
    /**
     * Queue this email for sending.
     * 
     * @param email 
     */
    void queue(EmailDTO email);
    
    /**
     * Sends a queued email using the default server.
     * 
     * @param email 
     */
    void sendQueued(EmailDTO email) throws EmailException; 
    
    
    /**
    * Allow the caller to specify the server to be used, instead of the default system server.
    * 
    * @param email
    * @param server
    * @throws EmailException 
    */
    void send(EmailDTO email,SMTPServer server) throws EmailException;
    
}
