/*
 * Describes a report: its name, file, output type, free-text parameters and columns, and a
 * ReportType. Parameters and columns use TEXT columns, and the type is stored by its constant
 * name. The class only carries data, with toString giving the name.
 */
package com.dorsatec.data;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

@Entity
@Table(name = "report")
@Audit
public class Report implements Identifiable, Serializable {

    /**
     * A boxed Integer, so getId returns null before insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer reportId;

    private String name;

    private String filename;

    private String outputType;

    /**
     * TEXT lifts the usual short-string column limit for these free-form fields.
     */
    @Column(columnDefinition = "TEXT")
    private String parameters;

    @Column(columnDefinition = "TEXT")
    private String columns;

    /**
     * Stored as the constant's name in at most 32 characters, so renaming a ReportType constant
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ReportType reportType;

    @Override
    public Serializable getId() {
        return reportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    @Override
    public String toString() {
        return name;
    }
}
