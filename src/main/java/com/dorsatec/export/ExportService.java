package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.FileObject;

import java.io.File;

/**
 * Document archives: a zip of data.xml (the metadata written by XmlMetaDataExporter) and the
 * document's stored files, and their import.
 */
public interface ExportService {

	/** The document's archive in a temporary file. */
	File export(DocumentModel doc);

	/** The document's metadata XML, with history and versions. */
	String exportData(DocumentModel doc);

	/**
	 * Creates a document from metadata XML, without content, in target (a node, path or id), or in
	 * the folder named in the XML when target is null.
	 */
	DocumentModel importData(String xml, Object target);

	/** Imports an archive, given as a zip file or as the folder it was unpacked into. */
	DocumentModel importDoc(File archive);

	FileObject toFileObject(DocumentModel doc);

	/** The archive of the document with the given metadata XML as its data.xml. */
	FileObject toFileObject(DocumentModel doc, String metadataXml);
}
