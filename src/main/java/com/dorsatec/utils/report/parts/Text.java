package com.dorsatec.utils.report.parts;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text written in its box, top first, shrunk until it fits. Also the column of a Table (text is the header, width the
 * relative column width) and the font of its header and cells.
 */
public class Text extends ContentPart {
	String text;
	String font;
	float fontSize;
	String color;
	boolean bold, italic;
	String align;

	private Text() {
	}

	public static Text create(String text) {
		Text t = new Text();
		t.text = text;
		return t;
	}

	public static Text parse(String text, String style) {
		Text t = create(text);
		parseStyle(style, t);
		return t;
	}

	public static Text style(String style) {
		return parse(null, style);
	}

	/**
	 * Applies a style to the target: CSS declarations ("font-family: Arial; font-size: 12px; font-weight: bold;
	 * font-style: italic; color: #333333; text-align: center"), the same keys as a JSON object (also camelCase), or a CSS
	 * font shorthand ("bold 12px Arial").
	 */
	public static void parseStyle(String style, Text target) {
		if (style == null || style.trim().isEmpty())
			return;
		Map<String, String> props = new LinkedHashMap<>();
		style = style.trim();
		if (style.startsWith("{")) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(style).getAsJsonObject().entrySet())
				props.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
		} else if (style.contains(":")) {
			for (String decl : style.split(";")) {
				int i = decl.indexOf(':');
				if (i > 0)
					props.put(decl.substring(0, i), decl.substring(i + 1));
			}
		} else
			props.put("font", style);
		props.forEach((key, value) -> apply(target, key.trim().replace("-", "").toLowerCase(), value.trim().replaceAll("^[\"']|[\"']$", "")));
	}

	private static void apply(Text t, String key, String value) {
		switch (key) {
		case "font":
			StringBuilder family = new StringBuilder();
			for (String token : value.split("\\s+")) {
				if (token.matches("(?i)bold|bolder|[6-9]00"))
					t.bold = true;
				else if (token.matches("(?i)italic|oblique"))
					t.italic = true;
				else if (token.matches("[\\d.]+(px|pt)?(/.*)?"))
					t.fontSize = Float.parseFloat(token.replaceAll("(px|pt)?(/.*)?$", ""));
				else if (!token.matches("(?i)normal"))
					family.append(family.length() > 0 ? " " : "").append(token);
			}
			if (family.length() > 0)
				t.font = family.toString().replaceAll("[\"']", "").split(",")[0].trim();
			break;
		case "fontfamily": case "family": t.font = value.split(",")[0].replaceAll("[\"']", "").trim(); break;
		case "fontsize": case "size": t.fontSize = Float.parseFloat(value.replaceAll("(px|pt)$", "")); break;
		case "fontweight": case "weight": case "bold": t.bold = value.matches("(?i)bold|bolder|true|[6-9]00"); break;
		case "fontstyle": case "italic": t.italic = value.matches("(?i)italic|oblique|true"); break;
		case "color": t.color = value; break;
		case "textalign": case "align": t.align = value; break;
		default:
		}
	}

	/** the font of this text, sized as given or else with the default */
	Font toFont(float defaultSize) {
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		float size = fontSize > 0 ? fontSize : defaultSize;
		Color c = color == null ? Color.black : Color.decode(color.startsWith("#") && color.length() == 4
				? "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3) : color);
		String name = font == null ? FontFactory.HELVETICA : font;
		try {
			Font f = FontFactory.getFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, size, style, c);
			if (f.getBaseFont() != null)
				return f;
		} catch (RuntimeException e) {
			// the base-14 fonts have no Unicode encoding
		}
		return FontFactory.getFont(name, size, style, c);
	}

	int alignment() {
		if (align == null)
			return Element.ALIGN_LEFT;
		switch (align.toLowerCase()) {
		case "center": return Element.ALIGN_CENTER;
		case "right": return Element.ALIGN_RIGHT;
		case "justify": return Element.ALIGN_JUSTIFIED;
		default: return Element.ALIGN_LEFT;
		}
	}

	@Override
	public void draw(PdfContentByte canvas) throws DocumentException {
		if (text == null || text.isEmpty())
			return;
		float size = fontSize > 0 ? fontSize : Math.min(12, Math.max(4, height * 0.7f));
		for (;; size -= 0.5f) {
			Font f = toFont(size);
			f.setSize(size);
			ColumnText ct = new ColumnText(canvas);
			ct.setSimpleColumn(new Phrase(text, f), x, y, x + width, y + height, size * 1.15f, alignment());
			// the first pass only measures; the text is written once it fits, or at the smallest size
			if (!ColumnText.hasMoreText(ct.go(true)) || size <= 4) {
				ct = new ColumnText(canvas);
				ct.setSimpleColumn(new Phrase(text, f), x, y, x + width, y + height, size * 1.15f, alignment());
				ct.go();
				return;
			}
		}
	}
}
