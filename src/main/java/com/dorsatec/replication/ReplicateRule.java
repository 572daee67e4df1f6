/*
 * Mirrors document creates, updates and deletes to another server, named by the rule's to
 * property, over HTTP with an API key header. For each event it either forwards a local document,
 * sent under its own id as source_docid, or sends changes back to the origin of a replica, using
 * the stored source id as docid. PUT requests carry the export service's serialized document,
 * while DELETE requests carry only the query. The source_host parameter names this server, taken
 * from the replicate.host system property or else the web server's host URL.
 */
package com.dorsatec.replication;

import com.dorsatec.DocumentModel;
import com.dorsatec.export.ExportService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.rule.Rule;
import com.dorsatec.rule.RuleDefinition;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleDefinition(name = "replicate", events = { "Document.create",
		"Document.update", "Document.delete" })
public class ReplicateRule implements Rule {
	
	private static final Logger log = LoggerFactory.getLogger(ReplicateRule.class);

	private String to;

	@In
	private ExportService export;

	@In
	private WebServer web;
	
	public ReplicateRule(Map<String, String> props) {
		// This is the target base URL; /replicate plus the query is appended to it.
		to = props.get("to");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		String query;
		
		// On delete, the ids are read from props rather than from the document's metadata.
		if (event.equals("Document.delete")) {
			// With no source_docid, the document originated here. For example, local doc 42 gives
			// source_docid=42, while a replica whose source_docid is 7 gives docid=7.
			if (Utils.isEmpty(props.get("source_docid"))) {
				query = "source_docid=" + props.get("docId") + "";
				log.debug("Replicating delete of {} to {}", props.get("docId"), to);
			} else {
				String docid = props.get("source_docid").toString();
				query = "docid=" + docid;
				log.debug("Replicating delete of {} back to {}", docid, to);
			}
			HttpRequest request = HttpRequest.delete(
					to + "/replicate?" + query + "&source_host=" + Utils.def(System.getProperty("replicate.host"),
									web.getHostUrl()));
			request.header("API_KEY", Utils.prop("api.key"));
			request.execute().maybeThrowError().close();
		} else {
			if (Utils.isEmpty(doc.metadata().get("source_docid"))) {
				query = "source_docid=" + doc.getDocId() + "";
				log.debug("Replicating {} to {}", doc.getDocId(), to);
			} else {
				String docid = doc.metadata().get("source_docid");
				query = "docid=" + docid;
				log.debug("Replicating updates on {} back to {}", docid, to);
			}
			String data = export.exportData(doc);
			String url = to + "/replicate?" + query + "&source_host=" + Utils.def(System.getProperty("replicate.host"),
					web.getHostUrl());
			
			// This uses the same query logic as the delete branch, but sends a PUT with the
			// exported data as its body.
			HttpRequest request = HttpRequest.put(url, data);
			request.header("API_KEY", Utils.prop("api.key"));
			request.execute().maybeThrowError().close();
		}
	}
}
