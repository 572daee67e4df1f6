package com.dorsatec.utils.pdf;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Temp;
import com.lowagie.text.Document;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concatenates PDFs, in the order given, into one.
 */
public class PdfMerger {
	private static final Logger log = LoggerFactory.getLogger(PdfMerger.class);
	private final List<FileObject> files;
	private final List<FileObject> failed = new ArrayList<>();

	public PdfMerger(List<FileObject> files) {
		this.files = files;
	}

	/**
	 * Merges the PDFs into a new file. A PDF that cannot be read or copied (damaged, password protected) fails the merge if
	 * failOnError, else it is left out and listed by getFailed(); when every PDF fails, the file is empty.
	 */
	public File merge(boolean failOnError) {
		try {
			File file = Temp.file("pdf");
			Document document = null;
			PdfCopy copy = null;
			for (FileObject pdf : files) {
				try {
					PdfReader reader = read(pdf);
					if (document == null) {
						document = new Document(reader.getPageSizeWithRotation(1));
						copy = new PdfCopy(document, new FileOutputStream(file));
						document.open();
					}
					for (int i = 1; i <= reader.getNumberOfPages(); i++)
						copy.addPage(copy.getImportedPage(reader, i));
					copy.freeReader(reader);
					reader.close();
				} catch (Exception e) {
					if (failOnError)
						throw new RuntimeException("Cannot merge " + pdf.getFilename(), e);
					log.warn("Leaving {} out of the merged PDF: {}", pdf.getFilename(), e.toString());
					failed.add(pdf);
				}
			}
			if (document != null)
				document.close();
			return file;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public List<FileObject> getFailed() {
		return failed;
	}

	/** the PDF to copy the pages of */
	protected PdfReader read(FileObject pdf) throws Exception {
		byte[] data = IOUtils.toByteArray(pdf.getInputStream());
		// iText 2 opens no encrypted PDF next to the BouncyCastle in use; unprotected it could not copy it either
		if (PdfUtils.isEncrypted(new ByteArrayInputStream(data)))
			throw new BadPasswordException("PdfReader not opened with owner password");
		return new PdfReader(data);
	}
}
