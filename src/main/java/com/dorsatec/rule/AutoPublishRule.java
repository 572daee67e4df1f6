/*
 * Mirrors documents into a publishing node. On create, checkin or restore it creates or updates a
 * copy linked back through a publishedDocId metadata value, and on delete it removes that copy.
 * Existing copies are found by querying the node recursively for that id. When include starts with
 * "pdf", documents that have an image publish their PDF rendition. "pdf only" also skips documents
 * that have no image and whose filename does not end in pdf.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Utils;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An auto publishing rule */
@RuleDefinition(name = "autoPublish", events = { "Document.create", "Document.checkin", "Document.restore", "Document.delete" })
public class AutoPublishRule implements Rule {
	private static final Logger log = LoggerFactory.getLogger(AutoPublishRule.class);
	@NotEmpty
	private String node;

	@NotEmpty
	private String include;

	private String root;

	public AutoPublishRule(Map<String, String> properties) {
		node = properties.get("to");
		// Drops a trailing slash so built paths do not get a double slash; for example,
		// "/Published/" becomes "/Published".
		if (node.endsWith("/"))
			node = node.substring(0, node.length() - 1);
		root = properties.get("root");
		// Lowercased so the "pdf only" and "pdf" prefix checks ignore case. The include property
		// must be present.
		include = properties.get("include").toLowerCase();
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		if ("Document.delete".equals(event)) {
			// On delete the id comes from props rather than doc. For example, docId 42 queries
			// "/Published/recursive=true&publishedDocId=42". Only the first match is deleted.
			List<DocumentModel> existing = Kernel.get(Session.class).query(node + "/recursive=true&publishedDocId=" + props.get("docId"));
			if (existing.isEmpty())
				log.debug("Nothing published to delete");
			else {
				log.debug("Deleting {}", existing.get(0));
				existing.get(0).delete();
			}
			return;
		}

		if (include.equals("pdf only") && !doc.hasImage() && (!doc.getFilename().toLowerCase().endsWith("pdf"))) {
			log.warn("Not publishing {} without a PDF", doc);
			return;
		}
		List<DocumentModel> existing = doc.getSession().query(node + "/recursive=true&publishedDocId=" + doc.getDocId());
		DocumentModel published;

		if (existing.isEmpty()) {
			log.debug("Publishing {}", doc);
			String filename = doc.getFilename();
			if (include.startsWith("pdf") && doc.hasImage())
				filename = FilenameUtils.removeExtension(filename) + ".pdf";
			// root is a regular expression stripped from the source folder path. With path
			// "/Inbox/Invoices" and root "/Inbox/", the copy is created under node + "/Invoices".
			// With no root, it goes directly into node.
			String folder = Utils.isEmpty(root) ? "" : "/" + doc.getNode().getFullPath().replaceAll(root, "");
			published = doc.getSession().createDocument(node + folder, filename);
			// This id is the link that later update and delete queries search for.
			published.metadata().set("publishedDocId", doc.getDocId() + "");
			if (include.startsWith("pdf") && doc.hasImage()) {
				published.content().copy(doc.getDocId(), "pdf", "source");
				published.getDoc().setContentProfileId("PDF");
			} else {
				published.content().copy(doc.getDocId(), "source", "source");
				published.getDoc().setContentProfileId(doc.getDoc().getContentProfileId());
			}

			published.audits().add("PUBLISHED", "From: " + doc);
			doc.audits().add("PUBLISHED", "To: " + published);
		} else {
			published = existing.get(0);
			if ("Document.delete".equals(event)) {
				log.debug("Deleting {}", published);
				published.delete();
				return;
			}
			log.debug("Updating published document:  {}", published);
			String current = published.content().getCurrentVersion();
			// The next version is derived from the copy's current one, starting from "0.1" when it
			// has none.
			String newVersion = Utils.newMinor(Utils.isEmpty(current) ? "0.1" : current);
			if (include.startsWith("pdf") && doc.hasImage()) {
				published.content().copy(doc.getDocId(), "pdf", "source");
				published.content().checkin(newVersion, "");
			} else {
				published.content().copy(doc.getDocId(), "source", "source");
				published.content().checkin(newVersion, "");
			}
			published.audits().add("PUBLISHED", "Updated");
		}
		// copy over metadata
		published.metadata().set(doc.metadata().getAll());
		published.save();
	}

	@Override
	public String toString() {
		return "AutoPublish[" + node + "]";
	}
}
