/*
 * Writes chosen metadata or expression values of documents as rows of a CSV file, copies that file
 * into a folder, and can then flag each written document. The constructor turns comma-separated
 * properties into parallel arrays of headers, metadata keys and compiled expressions. Both execute
 * methods funnel into extract, which hands a row-writing callback to a producer: the bulk path
 * lets the session feed each document matching a query, and the event path feeds one document.
 * Rows go to a temp file first, and the target file is written and documents flagged only when at
 * least one row was written.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.csv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@RuleDefinition(name = "extractData")
public class ExtractData implements BulkRule {

    private String folder;
    private String filename;
    private String[] indexes;
    private String qualifier;
    private String delimiter;
    private String exportedIndex;
    private String[] headers;
    private Expression[] expressions;

    public ExtractData(Map<String, String> properties) {
        this.folder = properties.get("folder");
        this.filename = properties.get("filename");
        // The indexes property is required, since split is called on it directly; position i here
        // pairs with header i and expression i.
        this.indexes = properties.get("indexes").split(",");
        this.qualifier = properties.get("qualifier");
        this.delimiter = properties.get("delimiter");
        this.exportedIndex = properties.get("exportedIndex");
        this.headers = Is.empty(properties.get("headers"))? null : properties.get("headers").split(",");

        if (headers != null && headers.length != indexes.length)
            throw new ValidationException("Number of headers (" + headers.length + ") must match indexes (" + indexes.length + ")");

        // Without headers the column names are the index names, e.g. indexes "a,b" gives columns a
        // and b.
        if (headers == null)
            headers = indexes;

        expressions = new Expression[headers.length];
        // An empty entry leaves a null slot, so that column falls back to metadata: with indexes
        // "a,b" and expressions ",x", column a reads metadata a and column b runs x.
        String[] _expressions = ((String) Utils.def(properties.get("expressions"), "")).split(",");

        for (int i = 0; i < _expressions.length; i++) {
            if (!Is.empty(_expressions[i]))
                expressions[i] = ExpressionUtils.compile(_expressions[i]);
        }
    }

    @Override
    public void execute(Session session, String query) {
        extract(arg -> session.process(query, arg));
    }

    public void extract(Consumer<Consumer<DocumentModel>> producer) {
        try {
            File temp = Temp.file("csv");

            CSVWriter writer = new CSVWriter(temp, headers);
            writer.setQualifier(qualifier);
            writer.setDelimiter(delimiter);

            // The counter and list are captured by the lambda below, which can only capture
            // effectively final locals; the count decides whether anything is delivered.
            AtomicInteger count = new AtomicInteger();
            List<DocumentModel> written = new ArrayList<>();

            producer.accept(doc -> {
                Map<String, String> data = new HashMap<>();

                for (int i = 0; i < headers.length; i++) {
                    if (expressions[i] != null) {
                        Object val = expressions[i].run(doc.getValueResolver());
                        // A null expression result becomes an empty cell.
                        data.put(headers[i], val == null? "" : val.toString());
                    }
                    else
                        data.put(headers[i], doc.metadata().get(indexes[i]));
                }

                try {
                    writer.write(data);
                    count.incrementAndGet();
                } catch (IOException e) {
                    // The callback is a Consumer and cannot throw checked exceptions, so the
                    // IOException is wrapped and reaches the outer catch.
                    throw new RuntimeException(e);
                }

                // Marking each document as exported once the file is delivered lets later
                // queries exclude it.
                if (!Is.empty(exportedIndex))
                    written.add(doc);
            });

            // Closing before the copy ensures every row is in the temp file.
            writer.close();

            // A run with no documents writes no output file and saves no document.
            if (count.get() == 0)
                return;

            File dir = new File(folder);

            if (!dir.exists())
                dir.mkdirs();

            // The file name is interpolated on each run.
            FileUtils.copyFile(temp, new File(folder, ExpressionUtils.interpolate(filename)));

            // Flags are set only after the copy, so a failed copy leaves every document unflagged.
            for (DocumentModel doc : written) {
                doc.metadata().set(exportedIndex, "true");
                doc.save();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execute(String event, DocumentModel doc, Map props) {
        extract(arg -> arg.accept(doc));
    }
}
