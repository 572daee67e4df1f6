package com.dorsatec.extract;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.pdf.FormField;
import com.dorsatec.utils.pdf.TextPositionLocator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The capture templates are the PDFs in one folder (extract.templates.folder), each in the form extractFromContent's
 * template takes: form fields marking zones. A template matches a document's PDF when every one of its zones holds
 * text there; the zones' text becomes the indexes, named as the fields.
 */
@Service
public class TemplateServiceImpl implements TemplateService {
	private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);

	@In
	private Repository repo;

	@Property("extract.templates.folder")
	private String folder = "System/templates/extract";

	@Override
	public ExtractionResults extract(DocumentModel doc) {
		FileObject pdf = doc.content().getPdf();
		if (pdf == null) return ExtractionResults.NONE;
		TextPositionLocator locator = new TextPositionLocator(pdf.getInputStream());
		return repo.runAsSystem((ResponseHandler<ExtractionResults, Session>) session -> {
			NodeModel node = session.getNode(folder);
			if (node == null) return ExtractionResults.NONE;
			for (DocumentModel template : node.getDocuments()) {
				Map<String, FormField> zones;
				try {
					zones = TextPositionLocator.loadTemplate(template.content().read());
				} catch (Exception e) {
					log.debug("{} is not a PDF template", template, e);
					continue;
				}
				Map<String, String> indexes = new HashMap<>();
				for (Map.Entry<String, FormField> zone : zones.entrySet()) {
					String value = locator.findTextByPosition(zone.getValue());
					if (value == null || value.isEmpty()) break;
					indexes.put(zone.getKey(), value);
				}
				if (!zones.isEmpty() && indexes.size() == zones.size()) {
					ExtractionResults results = new ExtractionResults();
					results.indexes = indexes;
					results.template = template.getFilename();
					return results;
				}
			}
			return ExtractionResults.NONE;
		});
	}
}
