/*
 * Turns query output into a list whose element type is chosen at construction from the requested
 * class. String, Long, Double, DocumentModel and Map formats set a per-row formatter that format
 * applies once per row. JsArray and Result formats set a whole-output function whose single value
 * becomes the only element of the list. The column list, which the formatters read, can be
 * replaced later through setCustomIndexes.
 */
package com.dorsatec.pql;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.index.CustomIndexAware2;
import com.dorsatec.index.JsArrayOutputFormat;
import com.dorsatec.index.Output;
import com.dorsatec.index.OutputFormat;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.js.JsArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Format output rows as a list of the requested type for the requested columns */
public class ListOutputFormat implements OutputFormat<List>, CustomIndexAware2 {

    private Function<Output, Object> formatter;
    private Function<Output, Object> single;
    private Session                  session;
    private List<String>             columns;

    public ListOutputFormat(Class format, List<String> columns) {

        this.columns = columns;

        // Comparison uses equals on the class, so a subclass of one of these types matches none of
        // the branches.
        if (format.equals(String.class)) {
            formatter = this::string;
        } else if (format.equals(Long.class)) {
            formatter = this::number;
        } else if (format.equals(Double.class)) {
            formatter = this::doubleNumber;
        } else if (format.equals(DocumentModel.class)) {
            formatter = this::model;
        } else if (format.equals(Map.class)) {
            formatter = this::map;
        } else if (format.equals(JsArray.class)) {
            single = this::json;
        } else if (format.equals(Result.class)) {
            single = this::result;
        }
    }

    /**
     * Columns are de-duplicated first, which also changes the field for later calls; each row
     * keeps column order and a null value becomes an empty string.
     */
    private Result result(Output output) {
        List<List> rows = new ArrayList<>();

        columns = CollectionUtils.dedupe(columns);

        while (output.next()) {
            List<String> row = new ArrayList<>(columns.size());

            for (int i = 0; i < columns.size(); i++) {
                row.add(Utils.def(output.getString(columns.get(i)), ""));
            }

            rows.add(row);
        }

        return new Result<>((List) rows);
    }

    @Override
    public List format(Output set) throws SQLException {

        List list = new ArrayList<>();

        // A whole-output function consumes the cursor itself, so format does not advance it here.
        if (single != null) {
            list.add(single.apply(set));
        } else {
            while (set.next()) {
                list.add(formatter.apply(set));
            }
        }

        return list;
    }

    public DocumentModel model(Output set) {
        // The session is looked up on first use and kept for later rows.
        if (session == null) {
            session = Kernel.get(Session.class);
        }

        return session.getDocument(set.getLong("docId"));
    }

    /**
     * The scalar formats read only the first column; number and doubleNumber throw
     * NumberFormatException when the text is not numeric.
     */
    public String string(Output set) {
        return set.getString(columns.get(0));
    }

    public Long number(Output set) {
        return Long.valueOf(set.getString(columns.get(0)));
    }

    public Double doubleNumber(Output set) {
        return Double.valueOf(set.getString(columns.get(0)));
    }


    public Map map(Output set) {
        Map map = new HashMap<>();

        columns.forEach(it -> {
            map.put(it, set.getString(it));
        });

        return map;
    }

    public JsArray json(Output set) {
        try {
            // Delegates to JsArrayOutputFormat and wraps its checked SQLException in an unchecked
            // one, since the function type cannot throw it.
            return new JsArrayOutputFormat(columns, Collections.emptyList()).format(set);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List empty() {
        return Collections.emptyList();
    }

    public void setCustomIndexes(Collection<String> customIndexes) {
        // Copies the given names, so later changes to the argument do not reach this list.
        columns = new ArrayList<>(customIndexes);
    }

    public List<String> getColumns() {
        return columns;
    }

}
