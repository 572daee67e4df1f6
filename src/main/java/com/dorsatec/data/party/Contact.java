/*
 * Maps an outside party with a name, e-mail and mobile number to the contact table, recording the
 * loaded name so a rename can be seen.
 */
package com.dorsatec.data.party;

import com.dorsatec.data.Audit;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;

/**
 * An outside party known by e-mail or mobile number.
 */
@Entity
@Table(name = "contact")
@Audit
public class Contact extends Party {

    /**
     * Generated on insert; an int, so an unsaved contact reports 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int contactId;

    private String name;
    private String email;
    private String mobile;

    /**
     * Name as last loaded, null for a contact never loaded.
     */
    @Transient
    private String oldName;

    public Contact() {
    }

    /**
     * An unsaved contact for an e-mail address, named by it.
     */
    public Contact(String email) {
        // The address doubles as the name until setName changes it; mobile stays null.
        this.name = email;
        this.email = email;
    }

    @PostLoad
    private void loaded() {
        oldName = name;
    }

    @Override
    public Serializable getId() {
        return contactId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
