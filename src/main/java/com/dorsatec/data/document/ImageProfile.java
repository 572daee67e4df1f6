package com.dorsatec.data.document;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The kind of rendition a document's image has (PDF, FAILED_CONVERSION). PDF is also the content
 * profile of .pdf files.
 */
@Entity
@DiscriminatorValue("IMAGE")
public class ImageProfile extends ContentProfile {
}
