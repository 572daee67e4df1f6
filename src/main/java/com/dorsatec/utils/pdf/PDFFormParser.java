/*
 * Reads a PDF with PDFBox and maps each terminal form field's fully qualified name to a FormField
 * built from the field's first widget that sits on a page. It first indexes every page
 * annotation's COS object by page and tab position, then walks the field tree and looks each
 * widget up in that index. The helpers type and value turn the field's class into a kind string
 * and its content into text. Any IOException is rethrown as a RuntimeException.
 */
package com.dorsatec.utils.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * Reads the AcroForm fields of a PDF, by fully qualified name, in the form's order.
 */
public class PDFFormParser {
	public static Map<String, FormField> parse(InputStream pdf) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			Map<String, FormField> fields = new LinkedHashMap<>();
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			// A PDF without an AcroForm gives an empty map, not null.
			if (form == null)
				return fields;
			// page and tab position of every annotation
			Map<COSBase, int[]> places = new HashMap<>();
			// Pages are counted from 0 here, so FormField gets p + 1.
			for (int p = 0; p < doc.getNumberOfPages(); p++) {
				List<PDAnnotation> annotations = doc.getPage(p).getAnnotations();
				for (int t = 0; t < annotations.size(); t++)
					places.put(annotations.get(t).getCOSObject(), new int[]{p, t});
			}
			// The field tree also yields parent fields that only group names; they carry no
			// widgets of their own and are skipped.
			for (PDField field : form.getFieldTree()) {
				if (!(field instanceof PDTerminalField))
					continue;
				for (PDAnnotationWidget widget : field.getWidgets()) {
					int[] place = places.get(widget.getCOSObject());
					// A widget on no page's annotation list, or without a rectangle, is passed
					// over, so a field with no placeable widget is absent from the map.
					if (place == null || widget.getRectangle() == null)
						continue;
					// Coordinates are made relative to the crop box: crop box lower left (10, 20)
					// and widget lower left (110, 220) give x 100, y 200.
					PDRectangle box = doc.getPage(place[0]).getCropBox(), rect = widget.getRectangle();
					fields.put(field.getFullyQualifiedName(), new FormField(field.getFullyQualifiedName(), type(field), value(field),
							place[0] + 1, place[1], rect.getLowerLeftX() - box.getLowerLeftX(), rect.getLowerLeftY() - box.getLowerLeftY(),
							rect.getWidth(), rect.getHeight()));
					// Only the first placeable widget is kept; a radio group with several buttons
					// reports its first.
					break;
				}
			}
			return fields;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String type(PDField field) {
		if (field instanceof PDSignatureField)
			return "signature";
		if (field instanceof PDCheckBox)
			return "checkbox";
		if (field instanceof PDRadioButton)
			return "radio";
		if (field instanceof PDPushButton)
			return "button";
		// A field of no listed kind falls back to "text".
		return field instanceof PDChoice ? "list" : "text";
	}

	private static String value(PDField field) {
		if (field instanceof PDChoice)
			return String.join(",", ((PDChoice) field).getValue());
		return field instanceof PDSignatureField || field instanceof PDButton ? "" : field.getValueAsString();
	}
}
