package com.dorsatec.utils.report.parts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of rows under a header row. Its y is the top edge of the table: the rows are written downwards from it.
 */
public class Table extends ContentPart {
	public List<Text> columns = new ArrayList<>();
	private Text headerFont;
	private Text cellFont;
	private List<List<String>> rows = new ArrayList<>();

	public void headerFont(Text headerFont) {
		this.headerFont = headerFont;
	}

	public void cellFont(Text cellFont) {
		this.cellFont = cellFont;
	}

	/**
	 * Adds the rows of a JSON array: each row an array of cell values in column order, or an object whose keys are the
	 * column headers.
	 */
	public void addRows(String jsonRows) {
		if (jsonRows == null || jsonRows.trim().isEmpty())
			return;
		for (JsonElement row : JsonParser.parseString(jsonRows).getAsJsonArray()) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++) {
				JsonElement cell = row.isJsonArray() ? (i < ((JsonArray) row).size() ? ((JsonArray) row).get(i) : null)
						: ((JsonObject) row).get(columns.get(i).text);
				cells.add(cell == null || cell.isJsonNull() ? "" : cell.isJsonPrimitive() ? cell.getAsString() : cell.toString());
			}
			rows.add(cells);
		}
	}

	@Override
	public void draw(PdfContentByte canvas) throws DocumentException {
		if (columns == null || columns.isEmpty())
			return;
		float[] widths = new float[columns.size()];
		for (int i = 0; i < widths.length; i++)
			widths[i] = columns.get(i).width > 0 ? columns.get(i).width : 1;
		PdfPTable table = new PdfPTable(widths);
		table.setTotalWidth(width);
		table.setLockedWidth(true);
		for (Text column : columns)
			table.addCell(new PdfPCell(new Phrase(column.text == null ? "" : column.text, (headerFont != null ? headerFont : column).toFont(10))));
		for (List<String> row : rows)
			for (int i = 0; i < row.size(); i++) {
				PdfPCell cell = new PdfPCell(new Phrase(row.get(i), (cellFont != null ? cellFont : Text.create(null)).toFont(10)));
				cell.setHorizontalAlignment(columns.get(i).alignment());
				table.addCell(cell);
			}
		table.writeSelectedRows(0, -1, x, y, canvas);
	}
}
