/*
 * Exports each newly created document's content as a file named "<docId>.<ext>" into a folder
 * built from the input template. A scheduled poller watches the output folder for files returned
 * under the same naming. For each returned file, it can replace the document's content, load
 * "key=value" lines into metadata, or both. It then deletes the file once the transaction commits.
 * With imagify on, encrypted PDFs are exported in flattened form. The constructor wires the
 * poller, start schedules it, and stop relies on start having run.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.schedule.ScheduledJob;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.file.FolderListener;
import com.dorsatec.utils.file.FolderPoller;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name="postProcess", events="Document.create")
public class PostProcessRule implements Rule, FolderListener {

	private static final Logger log = LoggerFactory.getLogger(PostProcessRule.class);
	
	/**
	 * Folder template that is interpolated against each document before use.
	 */
	private String input;
	private File output;
	private FolderPoller poller;
	private ScheduledJob job;
	private boolean updateContent;
	private boolean imagify;
	private String updateIndexExtension;
	/**
	 * Passed unchanged to the scheduler as the polling interval.
	 */
	private Object interval;
	@In private Repository repo;
	@In private DbManager db;
	@Property("postprocess.imagify.resolution") private int resolution = 200;
	@In private ConversionEngine conversion;
	
	public PostProcessRule(Map<String,String> properties) {
		ValidationUtils.notNull(properties.get("input"), "Must specify an input folder");
		ValidationUtils.notNull(properties.get("output"), "Must specify an output folder");
		ValidationUtils.notNull(properties.get("interval"), "Must specify an interval");
		
		input = properties.get("input");
		output = new File(properties.get("output"));
		updateContent = "true".equals(properties.get("updateContent"));
		updateIndexExtension = properties.get("updateIndexExtension");
		interval = properties.get("interval");
		imagify = "true".equals(properties.get("imagify"));
		
		// TrueFileFilter is used for both filters, so no entry in the output folder is excluded by
		// name.
		poller = new FolderPoller(output, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		poller.addListener(this);
	}
	
	@Start
	public void start() {
		job = Kernel.get(Scheduler.class).schedule(poller, interval);
	}
	
	@Stop
	public void stop() {
		job.stop();
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		String ext = FilenameUtils.getExtension(doc.getFilename());
		// For docId 42 and "scan.PDF", the file is "<interpolated input>/42.PDF".
		File file = new File(doc.interpolate(input), doc.getDocId() + "." + ext);
		file.getParentFile().mkdirs();
		
	    // Flattening happens only when imagify is on, the extension is "pdf" in any case, and the
	    // PDF is encrypted; if flattening fails, the failure is logged and no file is dropped.
	    if(imagify && ext.equalsIgnoreCase("pdf") && PdfUtils.isEncrypted(doc.content().read())) {
			try {
				File flattened = conversion.convert(doc.content().getContent().getFile(), doc.getFilename(), "pdf-flat");
				log.debug("Dropping imaged {} as {}", doc, file);
				FileUtils.moveFile(flattened, file);
			} catch(Exception e) {
				log.warn("Failed to print encrypted PDF ({}) to image ", doc);
			}
		} else {
			log.debug("Dropping {} as {}", doc, file);
			FileUtils.copy(doc.content().read(), file);
		}
	}

	@Override
	public void newFile(File file) {
		// The base name must be the numeric docId: "42.txt" yields 42, while a non-numeric name
		// throws NumberFormatException.
		long docId = Long.valueOf(FilenameUtils.removeExtension(file.getName()));
		String ext = FilenameUtils.getExtension(file.getName());
		
		// Each file in a transaction of its own (the poller runs inside the scheduler's), so a
		// failing one does not undo the others.
		TxTemplate.executeInNestedTx(tx -> {
		repo.runAsSystem(new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {
				DocumentModel doc = session.getDocument(docId);				
		        
				// Content is replaced only when the returned file keeps the document's own
				// extension, compared without regard to case.
				if(updateContent && ext.equalsIgnoreCase(FilenameUtils.getExtension(doc.getFilename()))) {
		        	log.debug("Updating content: {}", doc);
		        	doc.content().write(new FileInputStream(file));
		        	doc.audits().add("Updated", "Post Process Rule");
		        	doc.save();
		        }
		        
		        // This comparison is case-sensitive, and a null updateIndexExtension never
		        // matches.
		        if(ext.equals(updateIndexExtension)) {
		        	log.debug("Updating indexes: {}", doc);
		        	List<String> lines = FileUtils.readLines(file);
		        	for(String line : lines) {
		        		// The line is split at the first '=': "Title = A=B" gives key "Title" and
		        		// value "A=B". Lines without '=' are ignored.
		        		int keyEnd = line.indexOf("=");
		        		if(keyEnd > -1) {
		        			String key = line.substring(0, keyEnd).trim();
		        			String value = line.substring(keyEnd + 1).trim();
		        			doc.metadata().set(Utils.dbName(key), value);
		        		}
		        	}
		        	doc.audits().add("Updated", "Post Process Rule");
		        	doc.save();
		        }
		        
		        // Deletion is deferred until commit, so a file whose transaction fails stays in
		        // the folder.
		        db.onCommit(new Runnable() {
					@Override
					public void run() {
						file.delete();
						poller.clearProcessed(file);
					}
				});
			}
		});
		return null;
		});
	}
	
	@Override
	public String toString() {
		return "PostProcess[]";
	}

}
