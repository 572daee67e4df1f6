/*
 * Writes a document's files into a target directory each time process is called: either the full
 * export moved in as a zip, or any mix of original content, PDF rendition and XML data. Each
 * output path comes from interpolating the path template through ExportPathVariableResolver, which
 * answers filename and ext itself and passes every other key to the document's own resolver.
 * Settings are applied through the setters or the chained builder methods before process runs.
 * Export errors are logged, not thrown.
 */
package com.dorsatec.importers;

import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentProcessor;
import com.dorsatec.export.ExportService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolver;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkExporter implements DocumentProcessor {
	private static final Logger log = LoggerFactory.getLogger(BulkExporter.class);
	@In
	private ExportService export;
	private String directory;
	private String expression;
	private boolean full;
	private boolean source;
	private boolean pdf;
	private boolean data;
	
	
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		this.full = full;
	}

	public boolean isSource() {
		return source;
	}

	public void setSource(boolean source) {
		this.source = source;
	}

	public boolean isPdf() {
		return pdf;
	}

	public void setPdf(boolean pdf) {
		this.pdf = pdf;
	}

	public boolean isData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	public BulkExporter directory(String directory) {
		this.directory = directory;
		return this;
	}
	
	public BulkExporter expression(String expression) {
		this.expression = expression;
		return this;
	}
	
	public BulkExporter full(boolean full) {
		this.full = full;
		return this;
	}
	
	public BulkExporter source(boolean source) {
		this.source = source;
		return this;
	}
	
	public BulkExporter pdf(boolean pdf) {
		this.pdf = pdf;
		return this;
	}
	
	public BulkExporter data(boolean data) {
		this.data = data;
		return this;
	}
	
	@Override
	public void process(DocumentModel doc) {
		log.debug("Exporting {}", doc);
		try {
			if (Utils.isEmpty(expression)) {
				// The default template is written back into the field, so later calls and
				// getExpression see it too. For a document whose resolver gives docId 42, the PDF
				// output becomes "42.pdf".
				expression = "${docId}.${ext}";
			}
			if (full) {
				// Full mode wins outright: source, pdf and data are ignored when full is set.
				FileUtils.moveFile(export.export(doc), file(doc, "zip").getFile());
			} else {
				if (source) {
					doc.content().getContent().copyTo(file(doc));
				}
				if (pdf) {
					// Not every document has a PDF rendition; a null one is skipped silently.
					FileObject contentPdf = doc.content().getPdf();
					if (contentPdf != null) {
						contentPdf.copyTo(file(doc, "pdf"));
					}
				}
				if (data) {
					FileUtils.writeStringToFile(file(doc, "xml").getFile(), export.exportData(doc));
				}
			}
		} catch (Exception e) {
			// Any Exception ends this document's export with a warning. Files already written
			// before the failure stay on disk.
			log.warn("Error exporting: " + doc, e);
		}
	}
	
	/**
	 * The extension is forced to ext, so the filename and ext variables describe the output format
	 * rather than the stored file.
	 */
	private FileObject file(DocumentModel doc, String ext) {
		String path = ExpressionUtils.interpolate(expression, new ExportPathVariableResolver(doc, ext));
		return FileObject.open(directory + File.separator + path);
	}
	
	/**
	 * Keeps the document's own filename and extension, so source output mirrors the stored file
	 * name.
	 */
	private FileObject file(DocumentModel doc) {
		String path = ExpressionUtils.interpolate(expression, new ExportPathVariableResolver(doc));
		return FileObject.open(directory + File.separator + path);
	}
	
	private static class ExportPathVariableResolver implements ValueResolver {
		private ValueResolver delegate;
		private String filename;
		private String ext;
		
		public ExportPathVariableResolver(DocumentModel doc, String ext) {
			this.delegate = doc.getValueResolver();
			// For a stored file "scan.tif" with ext "pdf", filename becomes "scan.pdf".
			filename = FilenameUtils.removeExtension(doc.getFilename()) + "." + ext;
			this.ext = ext;
		}
		
		public ExportPathVariableResolver(DocumentModel doc) {
			this.delegate = doc.getValueResolver();
			filename = doc.getFilename();
			// "scan.tif" gives "tif"; a filename without an extension gives an empty ext.
			ext = FilenameUtils.getExtension(doc.getFilename());
		}
		
		@Override
		public Object resolveVariable(String key) {
			// Only these two keys are overridden; every other template variable resolves as the
			// document would resolve it.
			if (key.equals("filename")) {
				return filename;
			} else if (key.equals("ext")) {
				return ext;
			}
			
			return delegate.resolveVariable(key);
		}
	}
	
}
