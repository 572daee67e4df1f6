/*
 * Represents one document held on a remote server. It loads the document's details over HTTP once,
 * when constructed, and reads the getters from that cached DocumentDetail. Each facet accessor
 * builds a new helper bound to this model on every call, so the helpers work from this model and
 * its session. save() is the only write path and sends every metadata index back to the server.
 * Most other operations throw IllegalStateException through notSupported().
 */
package com.dorsatec.remote;

import com.dorsatec.AbstractDocumentModel;
import com.dorsatec.CopyOptions;
import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentDetail;
import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.party.User;
import com.dorsatec.document.facets.Allocations;
import com.dorsatec.document.facets.Attachments;
import com.dorsatec.document.facets.Audits;
import com.dorsatec.document.facets.Content;
import com.dorsatec.document.facets.Email;
import com.dorsatec.document.facets.Form;
import com.dorsatec.document.facets.JSON;
import com.dorsatec.document.facets.Links;
import com.dorsatec.document.facets.Metadata;
import com.dorsatec.document.facets.Notes;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.document.facets.Security;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.document.facets.Workflow;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.ValueResolver;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class RemoteDocumentModel extends AbstractDocumentModel {
		/**
		 * Filled in the constructor from the details endpoint; the getters below read from it.
		 */
		DocumentDetail detail;

		private RemoteSessionImpl session;
		private String docId;


	public RemoteDocumentModel(RemoteSessionImpl session, String docId) {
		this.session = session;
		this.docId = docId;
		// Makes a blocking GET on the details endpoint and parses the reply with the session's
		// Gson. A malformed reply surfaces as a RuntimeException that carries the raw JSON.
		detail = session.get(DocumentDetail.class, session.get("/document/details/"+docId).execute().getString());
	}

	@Override
	public ValueResolver getValueResolver() {
		// Names match without regard to case, and several values have aliases. Any name not listed
		// falls through to a metadata lookup. For example, "FileName" returns the filename, while
		// "invoiceNo" returns that metadata index.
		return new ValueResolver() {
			@Override
			public Object resolveVariable(String s) {
				if ("docId".equalsIgnoreCase(s) || "id".equalsIgnoreCase(s)) {
					return String.valueOf(docId);
				}
				if ("createdDate".equalsIgnoreCase(s) || "created".equalsIgnoreCase(s) || "date".equalsIgnoreCase(s)) {
					return getCreatedDate();
				}
				if ("lastModified".equalsIgnoreCase(s)) {
					return getLastModified();
				}
				if ("createdBy".equalsIgnoreCase(s) || "creator".equalsIgnoreCase(s)) {
					return getDocumentDetail().getCreatedBy();
				}
				if ("visibility".equalsIgnoreCase(s)) {
					return detail.getVisibility();
				}
				if ("filename".equalsIgnoreCase(s)) {
					return getFilename();
				}
				if ("basename".equalsIgnoreCase(s)) {
					// getBaseName drops both the path and the extension, while removeExtension
					// drops only the extension. So "a/b.pdf" gives "b" here and "a/b" for _name.
					return FilenameUtils.getBaseName(getFilename());
				}
				if ("_name".equalsIgnoreCase(s)) {
					return FilenameUtils.removeExtension(getFilename());
				}
				if ("ext".equalsIgnoreCase(s)) {
					return FilenameUtils.getExtension(getFilename());
				}
				if ("status".equalsIgnoreCase(s)) {
					return getStatus().toString();
				}
				if ("version".equalsIgnoreCase(s)) {
					return content().getCurrentVersion();
				}
				if ("size".equalsIgnoreCase(s)) {
					return getSize();
				}
				if ("sizeFormatted".equalsIgnoreCase(s)) {
					// A null or zero size gives "0 bytes", so formatBytes is never called with a
					// null size.
					return (getSize() != null && getSize() != 0) ? FileUtils.formatBytes(getSize())  : "0 bytes";
				}
				return metadata().get(s);
			}
		};
	}

	@Override
	public Links links() {
		// Returns null instead of throwing, so callers must check for null here, unlike with the
		// unsupported facets.
		return null;
	}

	@Override
	public Allocations parties() {
		return new RemotePartyImpl(this);
	}

	@Override
	public Content content() {
		return new RemoteContent(this, session);
	}

	@Override
	public Signature signature() {
		return new RemoteSignatureImpl(this);
	}

	@Override
	public Workflow workflow() {
		return new RemoteWorkflowImpl(this);
	}

	@Override
	public JSON json() {
		return notSupported();
	}

	@Override
	public Metadata metadata() {
		// Builds a new metadata view over the detail's indexes on each call.
		return new RemoteMetadata(this, detail.getIndexes());
	}

	@Override
	public String getNodePath() {
		return detail.getNode();
	}

	@Override
	public int getNodeId() {
		return detail.getNodeId();
	}

	@Override
	public DocumentDetail getDocumentDetail() {
		return detail;
	}

	@Override
	public User getCreatedBy() {
		return session.resolveUser(detail.getCreatedBy());
	}

	@Override
	public DocumentModel save() {
		// Each index is sent as a form field "indexes.<name>" next to docId, so index client=ACME
		// becomes indexes.client=ACME. maybeThrowError turns a failed response into an exception
		// before the change is logged.
		Map fields = new HashMap();
		fields.put("docId", docId);
		for (String field: metadata().getAll().keySet()) {
			fields.put("indexes."+field, metadata().get(field));
		}
		session.post("/action/execute/edit_indexes", fields)
				.execute()
				.maybeThrowError()
				.close();
		DocumentLogger.update(this, "save", metadata().getAll());
		return this;
	}

	@Override
	public DocumentModel save(boolean removeFromDirtyList) {
		// The dirty-list flag has no meaning here; both overloads do the same full save.
		return save();
	}

	@Override
	public long getDocId() {
		return detail.getDocId();
	}

	@Override
	public String getFilename() {
		return detail.getFilename();
	}

	@Override
	public Date getCreatedDate() {
		return detail.getCreatedDate();
	}

	@Override
	public Date getLastModified() {
		return detail.getLastModified();
	}

	@Override
	public Long getSize() {
		return detail.getContentSize();
	}

	@Override
	public void delete() {
		notSupported();
	}

	@Override
	public DocumentStatus getStatus() {
		// The server's status string must match a DocumentStatus constant name exactly, or valueOf
		// throws IllegalArgumentException.
		return DocumentStatus.valueOf(detail.getStatus());
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public boolean hasForm() {
		return false;
	}

	@Override
	public boolean canCheckout() {
		return false;
	}

	@Override
	public String getContentProfileId() {
		return detail.getContentProfileId();
	}

	@Override
	public String getImageProfileId() {
		return detail.getImageProfileId();
	}

	@Override
	public void moveTo(Object node) {
			 notSupported();
	}

	@Override
	public DocumentModel copyTo(Object node, DocumentDTO dto) {
		return notSupported();
	}

	@Override
	public <T> T f(Class<T> facet) {
		return notSupported();
	}

	@Override
	public Attachments attachments() {
		return notSupported();
	}

	@Override
	public Audits audits() {
		return notSupported();
	}

	@Override
	public Email email() {
		return notSupported();
	}

	@Override
	public Notes notes() {
		return notSupported();
	}

	@Override
	public Security security() {
		return notSupported();
	}

	@Override
	public boolean isEventsEnabled() {
		return false;
	}

	/**
	 * Accepted and ignored; isEventsEnabled keeps reporting false.
	 */
	@Override
	public void setEventsEnabled(boolean eventsEnabled) {

	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public void disableRule(String rule) {
		 notSupported();
	}

		@Override
		public String viewLink() {
			return notSupported();
		}

		@Override
		public String editPath() {
			return notSupported();
		}

		@Override
		public FileObject exportDocumentArchive() {
			return notSupported();
		}

		@Override
		public File export() {
			return notSupported();
		}

		@Override
		public void on(String event, MessageListener listener) {
			 notSupported();
		}

		@Override
		public void applyRule(String rule, Map<String, String> properties) {
			 notSupported();
		}

	@Override
	public DocumentModel copyTo(Object node, DocumentDTO dto, CopyOptions options) {
		return notSupported();
	}

	@Override
	public Map<String, Object> getDefaultEventHeaders() {
		return notSupported();
	}

	@Override
	public void setDefaultEventHeaders(Map<String, Object> defaultEventHeaders) {

	}

	<T> T notSupported() {
		// Never returns normally. The generic return type lets any override write "return
		// notSupported()" whatever its own return type is.
		throw new IllegalStateException("Not Supported");
	}

	@Override
	public String exportXML() {
		return notSupported();
	}

	@Override
	public Form form() {
		return notSupported();
	}

	@Override
	public String interpolateQuery(String expr) {
		return notSupported();
	}

	@Override
	public Ownership ownership() {
		return notSupported();
	}

	@Override
	public void enableRule(String rule) {
		 notSupported();
	}

	@Override
	public boolean hasPdf() {
		return notSupported();
	}

	@Override
	public void archive() {
		 notSupported();
	}

	@Override
	public void waitFor() {
		notSupported();
	}

	@Override
	public void dispatch(String event, Map props) {
		notSupported();
	}

	@Override
	public void markDirty() {
		notSupported();
	}

	@Override
	public Document getDoc() {
		return notSupported();
	}

	@Override
	public NodeModel getNode() {
		return notSupported();
	}

	@Override
	public DocumentDTO getDTO() {
		return notSupported();
	}

	@Override
	public String toString() {
			// With node "Finance", filename "inv.pdf" and id 42, this gives "Doc[Finance/inv.pdf
			// (42)]".
			return "Doc[" +detail.getNode()+"/"+detail.getFilename() + " (" + detail.getDocId() + ")"+ "]";
	}
}
