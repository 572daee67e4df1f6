package com.dorsatec;

import com.dorsatec.form.FormPermLinkBuilder;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.PermLink;
import com.dorsatec.utils.Utils;

/**
 * Files are linked through the public file resource ("/public/file/&lt;docId&gt;/&lt;filename&gt;"),
 * which serves the logged in user or else the guest; forms through FormPermLinkBuilder; the viewer
 * is "/web/document?&lt;docId&gt;". All links start with the host url, or are relative when no web
 * server runs.
 */
@Service
public class PermLinkBuilderImpl implements PermLinkBuilder {

	@Override
	public PermLink build(DocumentModel doc) {
		if (doc.hasForm()) {
			return Kernel.get(FormPermLinkBuilder.class).getPermLink(doc, false);
		}
		return build(doc, doc.getFilename(), "source", false);
	}

	@Override
	public PermLink build(DocumentModel doc, String filename, String path, boolean download) {
		String url = "/public/file/" + doc.getDocId() + "/" + Utils.encode(filename) + "?path=" + Utils.encode(path);
		if (download) {
			url += "&download=true";
		}
		return new PermLink(filename, hostUrl(), url);
	}

	@Override
	public PermLink getViewLink(DocumentModel doc) {
		return getViewLink(doc.getDocId());
	}

	@Override
	public PermLink getViewLink(long docId) {
		return new PermLink(String.valueOf(docId), hostUrl(), "/web/document?" + docId);
	}

	private String hostUrl() {
		WebServer web = Kernel.safeGet(WebServer.class);
		return web == null ? null : web.getHostUrl();
	}
}
