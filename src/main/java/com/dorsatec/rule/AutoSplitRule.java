/*
 * Splits a newly created PDF into consecutive page ranges of the configured size, and saves each
 * range as a new document in the same folder. Each part carries a split_from index holding the
 * source's id. Documents that already have that index are skipped, so parts created here are not
 * split again.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Automatically splits a PDF into new documents of n pages each
 */
@RuleDefinition(name = "autoSplit", events = "Document.create")
public class AutoSplitRule implements Rule {
	private int pages;

	public AutoSplitRule(Map<String, String> properties) {
		// The pages property must be present and numeric.
		pages = Integer.valueOf(properties.get("pages"));
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		if (doc.getFilename().toLowerCase().endsWith(".pdf") && Utils.isEmpty(doc.metadata().get("split_from"))) {
			FileObject content = doc.content().getContent();
			int docs = 1;
			// Made resettable before the loop, because the content is read for the page count on
			// every iteration and read again by extractPages.
			content.ensureResetable();
			// With pages 3 and a 7-page PDF, the ranges are "1-3", "4-6" and "7-9", saved as
			// name_1.pdf, name_2.pdf and name_3.pdf. The last range may reach past the final page.
			for (int i = 1; i <= PdfUtils.getPageCount(content.getInputStream()); i += pages) {
				File pdf = PdfUtils.extractPages(content, "" + i + "-" + (i + pages - 1));
				DocumentDTO dto = new DocumentDTO();
				dto.setFilename(FilenameUtils.getBaseName(doc.getFilename()) + "_" + (docs++) + ".pdf");
				dto.setContent(FileUtils.open(pdf));
				dto.setIndexes(Utils.toMap("split_from", doc.getDocId() + ""));
				DocumentModel split = doc.getSession().createDocument(doc.getNode(), dto);
				split.audits().add("IMPORTED", "Split from:  " + doc.toString());
				split.save();
			}
		}
	}

	@Override
	public String toString() {
		return "AutoSplit[" + pages + "]";
	}
}
