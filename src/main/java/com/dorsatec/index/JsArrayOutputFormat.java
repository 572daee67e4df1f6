package com.dorsatec.index;

import java.sql.SQLException;

import com.dorsatec.utils.js.JsArray;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON array of row objects holding docId and the given columns, after the extra rows given (e.g. the folders
 * shown above the documents).
 */
public class JsArrayOutputFormat implements OutputFormat<JsArray> {

    private final List<String> columns;
    private final List<?> extraRows;

    public JsArrayOutputFormat(List<String> columns, List<?> extraRows) {
        this.columns = columns;
        this.extraRows = extraRows;
    }

    @Override
    public JsArray format(Output rows) throws SQLException {
        List<Object> list = new ArrayList<>(extraRows);
        while (rows.next()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("docId", rows.getString("docId"));
            columns.forEach(c -> row.put(c, rows.getString(c)));
            list.add(row);
        }
        return new JsArray(new Gson().toJson(list));
    }

    @Override
    public JsArray empty() {
        return new JsArray(new Gson().toJson(extraRows));
    }
}
