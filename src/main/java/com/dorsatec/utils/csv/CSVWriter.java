package com.dorsatec.utils.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Writes rows of a map to a CSV file, in the order of the columns given, after a header row. Each value is
 * enclosed in the qualifier ('"' unless set; none when set empty), doubled where it occurs inside the value.
 */
public class CSVWriter {

    private final File file;
    private final String[] columns;
    private String delimiter = ",";
    private String qualifier = "\"";
    private Writer out;

    public CSVWriter(File file, String[] columns) {
        this.file = file;
        this.columns = columns;
    }

    public void setDelimiter(String delimiter) {
        if (delimiter != null && !delimiter.isEmpty()) this.delimiter = delimiter;
    }

    public void setQualifier(String qualifier) {
        if (qualifier != null) this.qualifier = qualifier;
    }

    public synchronized void write(Map row) throws IOException {
        open();
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
        line(values);
    }

    public synchronized void close() throws IOException {
        open();
        out.close();
    }

    /**
     * Opens the file and writes the header on first use, once the delimiter and qualifier are set.
     */
    private void open() throws IOException {
        if (out != null) return;
        out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8));
        line(columns);
    }

    private void line(Object[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.write(delimiter);
            String value = values[i] == null ? "" : values[i].toString();
            out.write(qualifier.isEmpty() ? value : qualifier + value.replace(qualifier, qualifier + qualifier) + qualifier);
        }
        out.write("\r\n");
    }
}
