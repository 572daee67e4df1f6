/*
 * A Profile stored with discriminator value CONTENT, adding a MIME type and the file extensions
 * that belong to it.
 */
package com.dorsatec.data.document;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import java.util.HashSet;
import java.util.Set;

/**
 * A kind of original content, recognised by file extension.
 */
@Entity
@DiscriminatorValue("CONTENT")
public class ContentProfile extends Profile {

    /**
     * There is no setter here, so mimeType is filled only when the profile is loaded.
     */
    private String mimeType;

    /**
     * Held eagerly in profile_extension by profileId; as a Set, repeated extensions collapse into
     * one, and getExtensions hands out this live set.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "profile_extension", joinColumns = @JoinColumn(name = "profileId"))
    @Column(name = "extension")
    private Set<String> extensions = new HashSet<>();

    public String getMimeType() {
        return mimeType;
    }

    public Set<String> getExtensions() {
        return extensions;
    }
}
