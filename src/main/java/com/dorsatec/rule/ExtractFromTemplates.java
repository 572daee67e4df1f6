/*
 * Fills document metadata from the template service and handles documents no template matches. On
 * a match it sets the extracted indexes, the optional passedIndex flag and an EXTRACTED_INDEXES
 * audit naming the template, then saves. On no match it can copy the PDF rendition, or the
 * original content when there is none, into the interpolated folder, and can set failedIndex to
 * true.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.extract.ExtractionResults;
import com.dorsatec.extract.TemplateService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract Metadata using templates.
 */
@RuleDefinition(name="extractFromTemplates", events={"Document.create","Document.update_pdf"}, multi = false)
public class ExtractFromTemplates implements Rule {
	
	private static final Logger log = LoggerFactory.getLogger(ExtractFromTemplates.class);
	
	private TemplateService templates = Kernel.get(TemplateService.class);
	private String folder;
	private String failedIndex;
	private String passedIndex;
	private String filename;
	private ConversionEngine conversion;

	public ExtractFromTemplates(Map<String,String> properties) {
		folder = properties.get("folder");
		passedIndex = properties.get("passedIndex");
		failedIndex = properties.get("failedIndex");
		filename = properties.get("filename");
		conversion = Kernel.get(ConversionEngine.class);
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		ExtractionResults results = templates.extract(doc);
		
		// Both a null result and the NONE constant count as no match.
		if(results == null || results == ExtractionResults.NONE) {
			if(!Utils.isEmpty(folder)) {
				FileObject file = doc.content().getPdf();

				if(file != null) {
					file.ensureResetable();
					// An encrypted PDF is replaced by a pdf-flat conversion before export; if that
					// conversion fails, the error is logged and the original encrypted PDF is
					// exported instead.
					if(PdfUtils.isEncrypted(file.getInputStream())) {
						try {
							file = new FileObject(conversion.convert(file.getFile(), doc.getFilename(), "pdf-flat"));
							log.debug("exporting imaged {} as {}", doc, file);
						} catch(Exception e) {
							log.error(doc.toString(),e);
							log.warn("Failed to print encrypted PDF ({}) to image ", doc);
						}
					}
				}
				
				// The export name defaults to the document id: docId 42 with no filename property
				// gives 42.pdf for a PDF rendition, or 42.tif when only the original scan.tif
				// content exists.
				String _filename = doc.interpolate(Utils.def(filename, "${docId}"));
				if(file != null) {
					file.setFilename(_filename + ".pdf");
				} else {
					file = doc.content().getContent();
					file.setFilename(_filename + "." + FilenameUtils.getExtension(doc.getFilename()));
				}
				
				String to = doc.interpolate(folder) + File.separator + file.getFilename();
				log.debug("Export via folder: {} -> {}", doc, to);
				file.copyTo(FileObject.open(to));	
			}
			// Only the failure flag triggers a save; exporting alone does not save the document.
			if(!Utils.isEmpty(failedIndex)) {
				doc.metadata().set(failedIndex, "true");
				doc.save();
			}
			
			return;
		}

		doc.metadata().set(results.indexes);
		if(!Utils.isEmpty(passedIndex)) doc.metadata().set(passedIndex, "true");

		doc.audits().add("EXTRACTED_INDEXES", "Using " + results.template);
		doc.save();
	}
	
	@Override
	public String toString() {
		return "ExtractFromTemplates[]";
	}

}
