package com.dorsatec.actions;

import com.dorsatec.DocumentDTO;
import com.dorsatec.Session;
import com.dorsatec.action.Action;
import com.dorsatec.action.ActionResponseInterface;
import com.dorsatec.action.Param;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.FileObject;

import java.util.Map;

@Action(name = "import", label = "Import", menu = "Actions", documentBased = false)
public class Import implements ActionResponseInterface<Document> {
	@In
	private Session session;
	// Only an existing folder resolves; the document factory refuses a null one.
	@Param
	private Node node;
	// file.filename with file.url, the id /temp/file gave for the content.
	@Param
	private FileObject file;
	@Param(prefix = "index.")
	private Map<String, String> index;

	@Override
	public Document execute() {
		return session.createDocument(node, new DocumentDTO().filename(file.getFilename()).content(file.getInputStream()).indexes(index))
				.save().getDoc();
	}
}
