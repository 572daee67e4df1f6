/*
 * Records one login session of a user: who it belongs to, when it started and ended, the
 * jsessionId, the client's user agent and two host strings. The id is generated on insert, and the
 * user is a many-to-one join on the userId column.
 */
package com.dorsatec.data.party;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

/**
 * A login session of a user; open while endDate is null.
 */
@Entity
@Table(name = "user_session")
public class UserSession implements Identifiable, Serializable {

    /**
     * Null until the row is inserted, so getId also returns null for a new session.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long sessionId;

    /**
     * Eager by the JPA default for many-to-one, so loading a session also loads its user.
     */
    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    private String jsessionId;

    /**
     * The column holds at most 1024 characters; setUserAgent does not truncate.
     */
    @Column(length = 1024)
    private String userAgent;

    private String host;

    private String hostname;

    @Override
    public Serializable getId() {
        return sessionId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    /**
     * No id is copied here; the join column is taken from the user when the session is flushed.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getJsessionId() {
        return jsessionId;
    }

    public void setJsessionId(String jsessionId) {
        this.jsessionId = jsessionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
