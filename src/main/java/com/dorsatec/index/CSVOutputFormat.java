/*
 * Renders query output rows as CSV bytes, going through a temporary file that is deleted
 * afterwards, even when writing fails. The columns come from the constructor unless
 * setCustomIndexes replaces them, and a replacement affects only later format calls.
 */
package com.dorsatec.index;

import com.dorsatec.utils.Temp;
import com.dorsatec.utils.csv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A CSV file of the given columns, with a header row.
 */
public class CSVOutputFormat implements OutputFormat<byte[]>, CustomIndexAware2 {

    private List<String> columns;

    public CSVOutputFormat(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public byte[] format(Output rows) {
        File file = Temp.file("csv");
        try {
            CSVWriter writer = new CSVWriter(file, columns.toArray(new String[0]));
            // Null rows, as passed by empty(), give a file that holds just the header.
            while (rows != null && rows.next()) {
                // Each value is keyed by its column name, and the writer puts the values in the
                // order of its header.
                Map<String, String> row = new HashMap<>();
                columns.forEach(c -> row.put(c, rows.getString(c)));
                writer.write(row);
            }
            writer.close();
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            file.delete();
        }
    }

    @Override
    public byte[] empty() {
        return format(null);
    }

    @Override
    public void setCustomIndexes(Collection<String> customIndexes) {
        // the columns of the query, "*" spelt out, each once
        columns = new ArrayList<>(new LinkedHashSet<>(customIndexes));
    }
}
