package com.dorsatec.utils.report;

import java.awt.Color;
import java.io.File;

/**
 * A simple document of text, rules and tables: styled with the setters, then open(), filled, and create() returns the
 * file.
 */
public abstract class Report {
	protected int margins = 36;
	protected String font = "Helvetica";
	protected int fontSize = 10;
	protected Color borderColor = Color.gray;
	protected Color headerColor = Color.lightGray;
	protected int tableWidth = 100;

	public void setMargins(int margins) {
		this.margins = margins;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setHeaderColor(Color headerColor) {
		this.headerColor = headerColor;
	}

	/** the width of tables, in percent of the page width */
	public void setTableWidth(int tableWidth) {
		this.tableWidth = tableWidth;
	}

	public abstract void open();

	/** one paragraph made of the given runs */
	public abstract void addText(Text... runs);

	/** vertical space of the given height in points */
	public abstract void addSpace(int height);

	/** a horizontal rule */
	public abstract void addLine();

	/** a column of the current table, with its relative width */
	public abstract void addHeader(String title, int width);

	public abstract void addRow(Object... cells);

	public abstract void addCell(Text text);

	public abstract void finishTable();

	/** finishes the document and returns its file */
	public abstract File create();
}
