/*
 * Renders output rows as an xls workbook built wholly in memory: a single sheet named "Export",
 * with the column names in row 0 and then one row per output row, cells in column order. The
 * columns come from the constructor unless setCustomIndexes replaces them, and a replacement
 * affects only later format calls.
 */
package com.dorsatec.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * An Excel (xls) sheet of the given columns, with a header row.
 */
public class ExcelOutputFormat implements OutputFormat<byte[]>, CustomIndexAware2 {

    private List<String> columns;

    public ExcelOutputFormat(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public byte[] format(Output rows) {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Export");
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(columns.get(i));
            }
            while (rows != null && rows.next()) {
                // getLastRowNum() + 1 appends below the last row, so the first data row is 1,
                // right under the header.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int i = 0; i < columns.size(); i++) {
                    String value = rows.getString(columns.get(i));
                    // Null values become empty cells, so every row has one cell for each column.
                    row.createCell(i).setCellValue(value == null ? "" : value);
                }
            }
            // The try-with-resources block closes both the workbook and the buffer, on success and
            // on failure.
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] empty() {
        // Null rows give a sheet that holds only the header row.
        return format(null);
    }

    @Override
    public void setCustomIndexes(Collection<String> customIndexes) {
        // the columns of the query, "*" spelt out, each once
        columns = new ArrayList<>(new LinkedHashSet<>(customIndexes));
    }
}
