package com.dorsatec.utils.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Finds the text of a PDF that lies inside a zone. The zones come from a template PDF whose form fields mark them.
 */
public class TextPositionLocator {
	/** one character: page (from 1), centre in points from the top left of the page, and the word it belongs to */
	private static class Glyph {
		int page, word;
		float x, y;
		String text;
	}

	private final List<Glyph> glyphs = new ArrayList<>();
	private final List<PDRectangle> pages = new ArrayList<>();
	private final String fullText;

	/** reads the PDF whole and closes its stream */
	public TextPositionLocator(InputStream pdf) {
		try (InputStream in = pdf; PDDocument doc = PDDocument.load(in)) {
			doc.getPages().forEach(p -> pages.add(p.getCropBox()));
			PDFTextStripper stripper = new PDFTextStripper() {
				int word;

				@Override
				protected void writeString(String text, List<TextPosition> positions) throws IOException {
					word++;
					for (TextPosition tp : positions) {
						Glyph g = new Glyph();
						g.page = getCurrentPageNo();
						g.word = word;
						g.x = tp.getXDirAdj() + tp.getWidthDirAdj() / 2;
						g.y = tp.getYDirAdj() - tp.getHeightDir() / 2;
						g.text = tp.getUnicode();
						glyphs.add(g);
					}
					super.writeString(text, positions);
				}
			};
			stripper.setSortByPosition(true);
			fullText = stripper.getText(doc);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** the zones of a template: its form fields by name */
	public static Map<String, FormField> loadTemplate(InputStream template) {
		return PDFFormParser.parse(template);
	}

	/** the text inside the field's box on its page, words separated by spaces and lines by new lines */
	public String findTextByPosition(FormField zone) {
		if (zone.getPage() < 1 || zone.getPage() > pages.size())
			return null;
		float top = pages.get(zone.getPage() - 1).getHeight() - zone.getY() - zone.getHeight();
		StringBuilder text = new StringBuilder();
		Glyph last = null;
		for (Glyph g : glyphs) {
			if (g.page != zone.getPage() || g.x < zone.getX() || g.x > zone.getX() + zone.getWidth() || g.y < top || g.y > top + zone.getHeight())
				continue;
			if (last != null && last.word != g.word)
				text.append(Math.abs(last.y - g.y) > 2 ? "\n" : " ");
			text.append(g.text);
			last = g;
		}
		return text.toString().trim();
	}

	public String getFullText() {
		return fullText;
	}
}
