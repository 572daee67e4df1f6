/*
 * Maps a folder import job: the server and node it links, a run interval string, a folder path, an
 * import type stored by name, and optional datamap and form ids. The server and node are written
 * through their join columns. The two ids are plain Integer columns with no relation.
 */
package com.dorsatec.data.imports;

import com.dorsatec.data.Audit;
import com.dorsatec.data.Server;
import com.dorsatec.data.node.Node;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * Files picked up from a folder of one server at an interval and filed in a node.
 */
@Entity
@Table(name = "file_import")
@Audit
public class FileImport implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "serverId")
    private Server server;

    @ManyToOne
    @JoinColumn(name = "nodeId")
    private Node node;

    /**
     * Kept as text; this entity neither parses nor checks it.
     */
    private String runInterval;

    private String folderPath;

    /**
     * Stored as the constant's name in up to 32 characters, so renaming a FileImportType constant
     * makes existing rows fail to load.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private FileImportType fileImportType;

    /**
     * Nullable id with no relation, so nothing here checks that it exists.
     */
    private Integer datamapId;

    /**
     * Also nullable and unchecked; null means no form is set.
     */
    private Integer formId;

    @Override
    public Serializable getId() {
        return id;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getRunInterval() {
        return runInterval;
    }

    public void setRunInterval(String runInterval) {
        this.runInterval = runInterval;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public FileImportType getFileImportType() {
        return fileImportType;
    }

    public void setFileImportType(FileImportType fileImportType) {
        this.fileImportType = fileImportType;
    }

    public Integer getDatamapId() {
        return datamapId;
    }

    public void setDatamapId(Integer datamapId) {
        this.datamapId = datamapId;
    }

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }
}
