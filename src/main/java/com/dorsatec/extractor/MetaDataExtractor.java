/*
 * Reads the properties embedded in a file's stream, choosing the parser by MIME type. PDFBox reads
 * PDFs, a zip scan reads docProps/core.xml from Office Open XML packages, and POI's OLE2 property
 * reader handles every other type. canExtractFrom lets callers decide by filename whether extract
 * is worth calling. extract gathers the values through the two put helpers into an
 * insertion-ordered map, standard fields first and custom ones after.
 */
package com.dorsatec.extractor;

import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.Utils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.HPSFPropertiesOnlyDocument;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the properties embedded in a file: title, author, subject and keywords, and the custom properties, of PDFs,
 * Office 97 files (doc, xls, ppt) and Office Open XML files (docx, xlsx, pptx, custom properties left out).
 */
public class MetaDataExtractor {
	/**
	 * The standard keys of the PDF Info dictionary; every other key counts as custom. Creator,
	 * Producer, the dates and Trapped are therefore neither output as standard fields nor as
	 * custom ones.
	 */
	private static final List<String> PDF_INFO = Arrays.asList("Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate", "Trapped");

	public boolean canExtractFrom(String filename) {
		String mime = MimeUtils.getMimeType(filename);
		// The Open XML test is a prefix match, so docx, xlsx and pptx types all pass.
		return mime.equals("application/pdf") || mime.equals("application/msword") || mime.equals("application/vnd.ms-excel")
				|| mime.equals("application/vnd.ms-powerpoint") || mime.startsWith("application/vnd.openxmlformats-officedocument.");
	}

	/** the properties by index name (title, author, subject, keywords or the custom property's name); empty ones left out */
	public Map<String, String> extract(InputStream in, String mimeType) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		// The try-with-resources closes the caller's stream on every path, including failures, so
		// the caller must not reuse it.
		try (InputStream is = in) {
			if ("application/pdf".equals(mimeType)) {
				try (PDDocument doc = PDDocument.load(is)) {
					PDDocumentInformation info = doc.getDocumentInformation();
					put(map, info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords());
					for (String key : info.getMetadataKeys())
						if (!PDF_INFO.contains(key))
							put(map, key, info.getCustomMetadataValue(key));
				}
			} else if (mimeType.startsWith("application/vnd.openxmlformats-officedocument.")) {
				// This zip stream is closed only through is; entries other than core.xml are
				// skipped.
				ZipInputStream zip = new ZipInputStream(is);
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					if (!entry.getName().equals("docProps/core.xml"))
						continue;
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					// With this feature set, a core.xml that carries a DOCTYPE makes parse throw,
					// and the exception propagates out of extract.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					// The shield keeps the parser from closing the zip stream when it finishes,
					// which would end the entry loop.
					Document core = factory.newDocumentBuilder().parse(new CloseShieldInputStream(zip));
					// core.xml uses dc namespaces; text matches on the local name only, so
					// dc:creator supplies the author value.
					put(map, text(core, "title"), text(core, "creator"), text(core, "subject"), text(core, "keywords"));
				}
			} else {
				// Input that is not an OLE2 file makes POIFSFileSystem throw, and the exception
				// reaches the caller.
				try (POIFSFileSystem fs = new POIFSFileSystem(is); HPSFPropertiesOnlyDocument doc = new HPSFPropertiesOnlyDocument(fs)) {
					SummaryInformation info = doc.getSummaryInformation();
					if (info != null)
						put(map, info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords());
					DocumentSummaryInformation more = doc.getDocumentSummaryInformation();
					if (more != null && more.getCustomProperties() != null)
						more.getCustomProperties().forEach((key, value) -> put(map, key, value == null ? null : value.toString()));
				}
			}
		}
		return map;
	}

	private static void put(Map<String, String> map, String title, String author, String subject, String keywords) {
		put(map, "title", title);
		put(map, "author", author);
		put(map, "subject", subject);
		put(map, "keywords", keywords);
	}

	/**
	 * The value is trimmed before the empty check, so "  " is skipped and " Report " is stored as
	 * "Report"; a later put under the same key replaces an earlier one.
	 */
	private static void put(Map<String, String> map, String key, String value) {
		if (!Utils.isEmpty(Utils.trim(value)))
			map.put(key, value.trim());
	}

	private static String text(Document doc, String name) {
		// The "*" matches any namespace; when several elements match, the first one in document
		// order wins.
		NodeList list = doc.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}
}
