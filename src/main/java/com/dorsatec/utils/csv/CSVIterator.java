package com.dorsatec.utils.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads CSV rows as maps keyed by the header row. The delimiter defaults to "," and the qualifier (the quote
 * around a value, doubled inside it) to '"'; an empty qualifier reads values unquoted. A qualified value may hold
 * delimiters and line breaks. The header is read by init(), or on first use.
 */
public class CSVIterator implements Iterator<Map<String, String>>, Iterable<Map<String, String>> {

    private final BufferedReader reader;
    private String delimiter = ",";
    private String qualifier = "\"";
    private String[] header;
    private List<String> next;

    public CSVIterator(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    public void setDelimiter(String delimiter) {
        if (delimiter != null && !delimiter.isEmpty()) this.delimiter = delimiter;
    }

    public void setQualify(String qualifier) {
        if (qualifier != null) this.qualifier = qualifier;
    }

    public void init() {
        if (header != null) return;
        List<String> row = readRow();
        header = row == null ? new String[0] : row.toArray(new String[0]);
        next = readRow();
    }

    @Override
    public boolean hasNext() {
        init();
        return next != null;
    }

    /**
     * The next row; a row shorter than the header leaves the missing columns out.
     */
    @Override
    public Map<String, String> next() {
        if (!hasNext()) throw new NoSuchElementException();
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < header.length && i < next.size(); i++) {
            row.put(header[i], next.get(i));
        }
        next = readRow();
        return row;
    }

    @Override
    public Iterator<Map<String, String>> iterator() {
        return this;
    }

    /**
     * The values of the next non-blank record, or null at the end of the input.
     */
    private List<String> readRow() {
        try {
            String line;
            do {
                line = reader.readLine();
                if (line == null) return null;
            } while (line.trim().isEmpty());
            if (header == null && line.startsWith("\uFEFF")) line = line.substring(1);
            List<String> values = new ArrayList<>();
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            int i = 0;
            while (true) {
                if (i >= line.length()) {
                    if (!quoted) break;
                    // a qualified value goes on over the line break
                    String more = reader.readLine();
                    if (more == null) break;
                    value.append('\n');
                    line = more;
                    i = 0;
                    continue;
                }
                if (quoted) {
                    if (line.startsWith(qualifier, i)) {
                        if (line.startsWith(qualifier, i + qualifier.length())) {
                            value.append(qualifier);
                            i += 2 * qualifier.length();
                        } else {
                            quoted = false;
                            i += qualifier.length();
                        }
                    } else {
                        value.append(line.charAt(i++));
                    }
                } else if (line.startsWith(delimiter, i)) {
                    values.add(value.toString());
                    value.setLength(0);
                    i += delimiter.length();
                } else if (!qualifier.isEmpty() && line.startsWith(qualifier, i) && value.toString().trim().isEmpty()) {
                    quoted = true;
                    value.setLength(0);
                    i += qualifier.length();
                } else {
                    value.append(line.charAt(i++));
                }
            }
            values.add(value.toString());
            return values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
