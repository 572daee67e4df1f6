/*
 * Renders query rows as a PDF table and returns the bytes of the generated report file. The header
 * list comes from the constructor or, when execute has custom fields, from setCustomIndexes, which
 * runs before format or empty.
 */
package com.dorsatec.index;

import com.dorsatec.utils.report.PdfReport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A PDF table of the given columns, with their relative widths (equal where none is given).
 */
public class PdfOutputFormat implements OutputFormat<byte[]>, CustomIndexAware2 {

    private List<String> columns;
    private final List<Integer> widths;

    public PdfOutputFormat(List<String> columns) {
        this(columns, new ArrayList<>());
    }

    public PdfOutputFormat(List<String> columns, List<Integer> widths) {
        this.columns = columns;
        this.widths = widths;
    }

    @Override
    public byte[] format(Output rows) {
        PdfReport report = new PdfReport();
        report.open();
        for (int i = 0; i < columns.size(); i++) {
            // A width that is missing or not positive becomes 100. For example, with three columns
            // and widths [2], the headers get 2, 100 and 100.
            report.addHeader(columns.get(i), i < widths.size() && widths.get(i) > 0 ? widths.get(i) : 100);
        }
        int count = 0;
        while (rows != null && rows.next()) {
            // Cells are read by name from the current row, in header order.
            report.addRow(columns.stream().map(rows::getString).toArray());
            count++;
        }
        if (count == 0) {
            // a PDF needs some content
            report.addSpace(1);
        }
        File file = report.create();
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The report file is deleted after its bytes are read, and also when reading throws.
            file.delete();
        }
    }

    @Override
    public byte[] empty() {
        // A null cursor skips the row loop, so the PDF holds the headers plus the single space.
        return format(null);
    }

    @Override
    public void setCustomIndexes(Collection<String> customIndexes) {
        // the columns of the query, "*" spelt out, each once
        columns = new ArrayList<>(new LinkedHashSet<>(customIndexes));
    }
}
