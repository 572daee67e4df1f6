/*
 * Converts a document's content to PDF when it is created, checked in or restored, and stores the
 * result under "<docId>/pdf" in storage. If enabled, it also stores a "swf" rendition made from
 * that stored PDF. The constructor reads the rule properties once into a shared options template,
 * and each execute call works on a copy of it. Each outcome is written to the document's
 * imageProfileId column: null when the type is unsupported, "PDF" on success, and
 * "FAILED_CONVERSION" on error.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.conversion.ConversionException;
import com.dorsatec.conversion.ConversionOptions;
import com.dorsatec.conversion.PdfConversionOptions;
import com.dorsatec.conversion.UnsupportedFileTypeException;
import com.dorsatec.factets.DocumentValueResolver;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.pdf.PdfWatermark;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert an input doc to a PDF.
 */
@RuleDefinition(name="generatePdf", events={"Document.create","Document.checkin","Document.restore"}, multi = false)
public class GeneratePdfRule implements Rule {

	private static final Logger log = LoggerFactory.getLogger(GeneratePdfRule.class);
	
	@In private Storage storage;
	@In private ConversionEngine conversion;
	@In private DbManager db;

	private Map<String,String> properties;
	// Template for conversion options; execute converts with copies made from it instead of the
	// template itself.
	private PdfConversionOptions options = new PdfConversionOptions();
	private boolean swf;

	public GeneratePdfRule(Map<String,String> properties) {
		this.properties = properties == null ? Collections.emptyMap() : properties;
		swf = "true".equals(properties.get("swf"));
		
		if("true".equals(properties.get("pdfa"))) {
			PdfConversionOptions opts = new PdfConversionOptions();
			opts.setSelectPdfVersion(1);
			options.setPdfOptions(opts);
		}
		
		if("true".equals(properties.get("pdf_watermark"))) {
			// Watermark settings are loaded from the rule properties using the "pdf_watermark_"
			// prefix.
			PdfWatermark watermark = BeanUtils.load(new PdfWatermark(), "pdf_watermark_", properties);
			options.setWatermark(watermark);
			String format = properties.get("pdf_watermark_format");
			// The format expression is checked here, so a bad expression fails when the rule is
			// built rather than on each document.
			ValidationUtils.notNull(format, "Must specify a format");
			if(!ExpressionUtils.validate(format)) throw new ValidationException("Invalid Format: " + format);
		}
	}
	
	@Override
	public void execute(String event, DocumentModel doc, Map eventProperties) {
		if(!doc.hasContent()) {
			return;
		}
		
		String version = (String)eventProperties.get("version");
				
		// Empty content is skipped.
		if(doc.getSize() == 0) {
			log.debug("Not generating PDF for 0kb document {}", doc);
			return;
		} else if(doc.getSize() > Utils.prop(10240,"conversion.max.file.size") * 1024) {
			log.debug("Not generating PDF as document exceeds max file size {}", doc);
			return;
		}
		
		log.debug("Generating pdf for {}, event={},version={}", doc, event, version);
		
		InputStream source;
		// A create reads the current content; checkin and restore read the version named by the
		// event's "version" property.
		if("Document.create".equals(event)) { 
			source = doc.content().read();
        } else if("Document.checkin".equals(event) || "Document.restore".equals(event)) {
        	source = doc.content().readVersion(version);
        } else throw new IllegalStateException("Unsupported Event: " + event);
		
		String base = FilenameUtils.getBaseName(doc.getFilename());
		String ext = "." + FilenameUtils.getExtension(doc.getFilename());
        try {
    		// When the type is unsupported, the opened source is not passed on, so it is closed
    		// here, and the profile is cleared to null.
    		if(!conversion.canConvert(doc.getFilename(), "PDF")) {
        		log.debug(doc.getFilename() + " is not supported by the conversion engine");
        		IOUtils.closeQuietly(source);
        		updateImageProfile(doc, null);
    		} else {
    			ConversionOptions opts = options.copy();
    			if(opts.getWatermark() != null) {
    				String format = properties.get("pdf_watermark_format");
    				// The watermark text is built per document by interpolating the configured
    				// format against the document's values.
    				opts.getWatermark().setString(Utils.interpolate(format, new DocumentValueResolver(doc.getDoc())));
    			}
    			
	    		// The engine receives a name that is unique per document: "report.docx" with docId
	    		// 42 becomes "report_42.docx".
	    		InputStream pdf = conversion.convert(source, base + "_" + doc.getDocId() + ext, "PDF", opts);
	    		storage.write(doc.getDocId() + "/pdf", pdf);
	    		
	    		if(swf) {
	    			try {
	    	    		// The swf is built from the PDF just stored, and a failure here is only
	    	    		// logged, so the PDF is still kept and recorded.
	    	    		InputStream swf = conversion.convert(storage.read(doc.getDocId() + "/pdf"),base + "_" + doc.getDocId() + ".pdf", "swf", options.copy());
	    	    		storage.write(doc.getDocId() + "/swf", swf);
	    			} catch(com.dorsatec.conversion.ConversionException ce) {
	    				log.warn("Flash conversion error: " + doc, ce);
	    			}
	    		}
	    		
	    		doc.dispatch("update_pdf", Utils.toMap("markDirty", "false"));
	    		
	    		// For checkin and restore, the new PDF is also filed under that version's path,
	    		// "versions/<version>/pdf".
	    		if(!"Document.create".equals(event)) {
	    			storage.copy(doc.getDocId() + "/pdf", doc.getDocId() + "/versions/" + version + "/pdf");
	    		}
	    		
	    		updateImageProfile(doc, "PDF");
    		}
		} catch(UnsupportedFileTypeException e) {
			log.debug(doc.getFilename() + " is not supported by the conversion engine");
		} catch(ConversionException e) {
			log.error("Conversion Error: " + doc, e);
			// The failure status is committed and a new transaction is started before rethrowing,
			// so the status is already committed when the exception propagates.
			updateImageProfile(doc, "FAILED_CONVERSION");
			db.commitTx();
			db.close();
			db.beginTx();
			throw new RuntimeException(e);
		}
	}
	
	// Sets the document's imageProfileId to the given value; null clears it.
	private void updateImageProfile(DocumentModel doc, String profile) {
		db.execute("UPDATE Document SET imageProfileId = :profile WHERE docId = :docid", "docid", doc.getDocId(), "profile", profile);		
	}
	
	@Override
	public String toString() {
		return "GeneratePdf[" + properties + "]";
	}
}
