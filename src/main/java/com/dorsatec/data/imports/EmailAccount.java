/*
 * Maps a mailbox by host and username, under a generated Integer id.
 */
package com.dorsatec.data.imports;

import com.dorsatec.data.Audit;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A mailbox, known as username@host.
 */
@Entity
@Table(name = "email_account")
@Audit
public class EmailAccount implements Identifiable, Serializable {

    /**
     * Integer, so it is null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String host;

    private String username;

    @Override
    public Serializable getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Formats as username@host: username "u" on host "h" gives "u@h", and an unset part prints
        // as "null".
        return username + "@" + host;
    }
}
