/*
 * Ties a token string to a user with an expiry time and extra string properties, which are kept
 * eagerly in user_token_property. Nothing here checks the expiry; the class only stores it.
 */
package com.dorsatec.data.party;

import com.dorsatec.utils.Identifiable;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A login token handed out in a link (password reset, e-signing) for a user.
 */
@Entity
@Table(name = "user_token")
public class UserToken implements Identifiable, Serializable {

    /**
     * Generated on insert and null before that, which getId passes through.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long userTokenId;

    /**
     * Eager by the JPA default, so loading a token also loads the user it belongs to.
     */
    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    /**
     * A unique column, so a lookup by token can match at most one row.
     */
    @Column(unique = true)
    private String token;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expiry;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "user_token_property", joinColumns = @JoinColumn(name = "userTokenId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    @Override
    public Serializable getId() {
        return userTokenId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * There is no setter; entries added to the returned map are stored with the token.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
