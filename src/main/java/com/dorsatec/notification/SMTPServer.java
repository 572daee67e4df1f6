/*
 * Holds SMTP settings, filled either from smtp.* properties or by parsing a connection string in
 * valueOf, and applies them to outgoing Commons Email messages. send sets host, authentication,
 * SSL/TLS, ports and a default sender on each message, sends it and returns its message id.
 * getSession builds a JavaMail session from the same host, port, sender and credentials.
 */
package com.dorsatec.notification;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Is;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smtp server configuration
 */
@Service
public class SMTPServer implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(SMTPServer.class);

    @Property("smtp.user")
    private String username;

    @Property(value = "smtp.pass", secure = true)
    private String password;

    @Property("smtp.host")
    private String host = "localhost";

    @Property("smtp.port")
    private int port = 25;

    @Property("smtp.ssl")
    private boolean ssl = false;

    @Property("smtp.tls")
    private boolean tls = false;

    @Property("smtp.ssl.port")
    private Integer sslPort;

    @Property("smtp.from")
    private String from = "no-reply@mailer.example";

    @Property("smtp.debug")
    private boolean debug;

    public SMTPServer() {
    }

    /**
     * Parsed servers have SSL and TLS off and no SSL port, while from keeps its field default.
     */
    private SMTPServer(String username, String password, String host, int port) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.ssl = false;
        this.tls = false;
        this.sslPort = null;
    }


    /**
     * Parses an smtp server from the string provided.
     *
     * @param value string of the following format: username:password@server:port
     * @return smtp server
     */
    public static SMTPServer valueOf(String value) {
        String username = null;
        String password = null;
        String host = null;
        int port = 25;
        String[] userInfo = null;
        String[] hostInfo;
        int index = value.lastIndexOf("@");
        if (index == -1) {
            hostInfo = value.split(":");
        }
        else {
            userInfo = value.substring(0, index).split(":");
            hostInfo = value.substring(index + 1).split(":");
        }

        if (userInfo != null) {
            // Credentials containing more than one ':' match neither branch, leaving username and
            // password null.
            if (userInfo.length == 2) {
                username = userInfo[0];
                password = userInfo[1];
            }
            else if (userInfo.length == 1) {
                username = userInfo[0];
            }
        }

        // A non-numeric port throws NumberFormatException. A host part with several ':' leaves
        // host null and fails the check below.
        if (hostInfo.length == 2) {
            host = hostInfo[0];
            port = Integer.valueOf(hostInfo[1]);
        }
        else if (hostInfo.length == 1) {
            host = hostInfo[0];
        }

        // An empty string or a bare ":587" yields an empty host and is rejected.
        if (host == null || Is.empty(host)) {
            throw new IllegalArgumentException("Invalid smtp string: " + value);
        }

        return new SMTPServer(username, password, host, port);
    }

    public Session getSession() {
        Properties props = new Properties();
        // Authentication is requested only when a username is set.
        props.put("mail.smtp.auth", Is.empty(username) ? "false" : "true");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.from", from);
        props.put("mail.smtp.port", port);
        return Session.getInstance(props, getAuthenticator());
    }

    public DefaultAuthenticator getAuthenticator() {
        return new DefaultAuthenticator(username, password);
    }

    public String send(Email email) {
        try {
            String host = getHost();
            // Reads the first recipient, so the email needs at least one To address. A recipient
            // at "@localhost" routes the message to the local host instead of the configured one.
            if (email.getToAddresses().get(0).toString().contains("@localhost")) {
                host = "localhost";
                log.debug("Sending via localhost: {} ", email.getSubject() + " -> " + StringUtils.join(email.getToAddresses(), ","));
            }
            else {
                log.debug("Sending email: {} ", email.getSubject() + " -> " + StringUtils.join(email.getToAddresses(), ","));
            }
            // The counter is raised before sending, so it counts attempts, including ones that
            // then fail.
            Monitoring.getCounter("emails-outgoing").increase();
            email.setHostName(host);
            email.setDebug(debug);
            if (!Is.empty(getUsername())) {
                email.setAuthenticator(getAuthenticator());
            }

            // These flags only switch SSL and TLS on; false leaves the message's own setting
            // untouched.
            if (isSsl()) {
                email.setSSL(true);
            }
            if (isTls()) {
                email.setTLS(true);
            }
            if (getSslPort()!=null) {
                email.setSslSmtpPort(getSslPort()+"");
            }

            email.setSmtpPort(port);
            // The configured sender is only a fallback; a from address already set on the email
            // wins.
            if (email.getFromAddress() == null) {
                email.setFrom(getFrom());
            }


            String id = email.send();
            if (log.isTraceEnabled()) {
                log.trace("Email delivered: [{}] {} -> {}", id, email.getSubject(), StringUtils.join(email.getToAddresses(), ","));
            }
            return id;
        }
        catch (EmailException e) {
            // Send failures are rethrown unchecked, with the EmailException as the cause.
            throw new RuntimeException(e);
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isTls() {
        return tls;
    }

    public Integer getSslPort() {
        return sslPort;
    }

    public int getPort() {
        return port;
    }

    public String getFrom() {
        return from;
    }

    public boolean isDebug() {
        return debug;
    }
}
