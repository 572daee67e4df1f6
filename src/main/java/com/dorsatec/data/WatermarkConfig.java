/*
 * Maps a named watermark: its row in watermark_config and its settings as name/value pairs in
 * watermark_config_property, loaded with it. getPdfWatermark builds a PdfWatermark from those
 * pairs through BeanUtils.load and keeps it in a field that is neither stored nor serialised;
 * setProperties drops it so the next call builds from the new map.
 */
package com.dorsatec.data;

import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.pdf.PdfWatermark;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A named watermark: an optional image document and the settings of the PDF watermark.
 */
@Entity
@Table(name = "watermark_config")
public class WatermarkConfig implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer watermarkId;

    /**
     * Unique, so the database rejects a second config with the same name.
     */
    @Column(unique = true)
    private String name;

    /**
     * Path of the image document.
     */
    private String imagePath;

    /**
     * The PdfWatermark's bean properties.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "watermark_config_property", joinColumns = @JoinColumn(name = "watermarkId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    /**
     * Transient for both JPA and Java serialisation, so a loaded or deserialised config starts
     * with null here and builds the watermark on first use.
     */
    @Transient
    private transient PdfWatermark pdfWatermark;

    @Override
    public Serializable getId() {
        return watermarkId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Set through /dao/create and /dao/update (the text of a watermark is its "string").
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
        // Without this reset getPdfWatermark would keep returning the watermark built from the
        // previous map.
        pdfWatermark = null;
    }

    /**
     * The watermark built from the stored properties, once.
     */
    public PdfWatermark getPdfWatermark() {
        // Built only on the first call after loading or after setProperties; later calls return
        // the same object.
        if (pdfWatermark == null) {
            pdfWatermark = BeanUtils.load(new PdfWatermark(), properties);
        }
        return pdfWatermark;
    }

    @Override
    public String toString() {
        return name;
    }
}
