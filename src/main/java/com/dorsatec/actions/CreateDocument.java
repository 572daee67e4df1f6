/*
 * Action, not tied to a document, that creates a document in a node from a template, names it and
 * sets its indexes from request parameters, saves it and returns it.
 */
package com.dorsatec.actions;

import com.dorsatec.DocumentDTO;
import com.dorsatec.Session;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.Param;
import com.dorsatec.data.Template;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.di.In;

import java.util.Map;

@Action(name = "create_document", label = "Create Document", menu = "Actions", documentBased = false)
public class CreateDocument implements ActionResponseInterface<Document> {
	@In
	private Session session;
	// Only an existing folder resolves; the document factory refuses a null one.
	@Param
	private Node node;
	@Param
	private Template template;
	/**
	 * Parameters prefixed file. arrive as a map, and only its filename entry is read.
	 */
	@Param(prefix = "file.")
	private Map<String, String> file;
	@Param(prefix = "index.")
	private Map<String, String> index;

	@Override
	public Document execute() {
		// A request without file.filename passes null as the name to DocumentDTO.
		return session.createDocument(template, node, new DocumentDTO().filename(file.get("filename")).indexes(index))
				.save().getDoc();
	}
}
