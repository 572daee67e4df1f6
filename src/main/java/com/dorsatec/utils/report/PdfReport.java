/*
 * Implements Report by writing iText elements into an A4 document that streams to a temporary file
 * created in open, so open must come before any other call. Text, space and rules become
 * paragraphs that are added immediately. Table cells instead collect into a PdfPTable, which is
 * built on first use from the pending headers and widths and added to the document by finishTable.
 * create finishes any pending table and closes the document, after which the returned file is
 * complete.
 */
package com.dorsatec.utils.report;

import com.dorsatec.utils.Temp;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Report written as an A4 PDF with iText.
 */
public class PdfReport extends Report {
	private File file;
	private Document document;
	/**
	 * Kept parallel to widths: one title and one relative width per column, both cleared after
	 * each table.
	 */
	private List<String> headers = new ArrayList<>();
	private List<Integer> widths = new ArrayList<>();
	private PdfPTable table;

	@Override
	public void open() {
		try {
			file = Temp.file("pdf");
			// The one margins value applies to all four sides, in points.
			document = new Document(PageSize.A4, margins, margins, margins, margins);
			PdfWriter.getInstance(document, new FileOutputStream(file));
			document.open();
		} catch (DocumentException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addText(Text... runs) {
		Paragraph p = new Paragraph();
		for (Text run : runs) {
			p.add(run.toChunk(this));
			// A paragraph has a single alignment, so the last run that gives one decides it.
			if (run.align != null)
				p.setAlignment(run.alignment());
		}
		add(p);
	}

	@Override
	public void addSpace(int height) {
		// Both the leading and the font size equal height, so the blank paragraph takes about
		// height points.
		add(new Paragraph(height, " ", Text.font(font, height, Font.NORMAL)));
	}

	@Override
	public void addLine() {
		// A rule 0.5 points thick across 100 percent of the width, drawn 2 points below the
		// baseline.
		add(new Paragraph(new Chunk(new LineSeparator(0.5f, 100, borderColor, Element.ALIGN_CENTER, -2))));
	}

	@Override
	public void addHeader(String title, int width) {
		// Closes any table already holding cells. For example, headers A and B, then a row, then
		// header C gives one table of A and B, and C starts a new table.
		finishTable();
		headers.add(title);
		widths.add(width);
	}

	@Override
	public void addRow(Object... cells) {
		// addRow does not complete a row itself: cells fill the table left to right and wrap by
		// column count, so a short row continues on the next line.
		for (Object cell : cells)
			addCell(new Text(cell == null ? "" : cell.toString()));
	}

	@Override
	public void addCell(Text text) {
		table().addCell(cell(new Phrase(text.toChunk(this)), null));
	}

	@Override
	public void finishTable() {
		if (table != null) {
			// Fills out a partly filled last row so its cells are not lost when the table is
			// added.
			table.completeRow();
			add(table);
			table = null;
			headers.clear();
			widths.clear();
		}
	}

	@Override
	public File create() {
		finishTable();
		document.close();
		return file;
	}

	private PdfPTable table() {
		if (table == null) {
			// With no headers the table has a single column of width 1, so every cell becomes its
			// own row.
			float[] w = new float[Math.max(1, widths.size())];
			for (int i = 0; i < widths.size(); i++)
				w[i] = widths.get(i);
			if (widths.isEmpty())
				w[0] = 1;
			table = new PdfPTable(w);
			table.setWidthPercentage(tableWidth);
			table.setSpacingBefore(3);
			table.setSpacingAfter(3);
			if (!headers.isEmpty()) {
				for (String header : headers)
					table.addCell(cell(new Phrase(header, Text.font(font, fontSize, Font.BOLD)), headerColor));
				// Marks the header row for repetition when the table breaks across pages.
				table.setHeaderRows(1);
			}
		}
		return table;
	}

	private PdfPCell cell(Phrase phrase, java.awt.Color background) {
		PdfPCell cell = new PdfPCell(phrase);
		cell.setBorderColor(borderColor);
		// Body cells pass null, which leaves them without a fill.
		cell.setBackgroundColor(background);
		cell.setPadding(3);
		return cell;
	}

	private void add(Element element) {
		try {
			document.add(element);
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}
}
