package com.dorsatec.data.document;

import com.dorsatec.utils.Identifiable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * How a kind of content is handled (FORM, PDF, UNKNOWN...). Content and image profiles share the table
 * and the ids.
 */
@Entity
@Table(name = "profile")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "profileType")
@DiscriminatorValue("PROFILE")
public class Profile implements Identifiable, Serializable {

    @Id
    private String profileId;

    private String description;

    private String icon;

    @Override
    public Serializable getId() {
        return profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return profileId;
    }
}
