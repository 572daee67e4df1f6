/*
 * Records one stored file of a document by its docId, a path of up to 1024 characters, its size
 * and a checksum. docId is a plain column with no document relation.
 */
package com.dorsatec.data.fs;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A stored file of a document: "source", "pdf", "attachment/&lt;name&gt;", "versions/&lt;v&gt;/source".
 */
@Entity
@Table(name = "file_path")
public class FilePath implements Identifiable, Serializable {

    /**
     * Boxed Long, so getId returns null until the row is saved and the key is generated.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long filePathId;

    /**
     * Plain id with no relation, so nothing here checks that the document exists.
     */
    private long docId;

    @Column(length = 1024)
    private String path;

    private long size;

    private String checksum;

    @Override
    public Serializable getId() {
        return filePathId;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
