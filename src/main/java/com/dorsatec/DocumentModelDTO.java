/*
 * Adapts an in-memory DocumentDTO to the DocumentModel API, so code written against document
 * models can fill in a document before anything is stored. Each getter and setter goes straight to
 * the wrapped dto. The metadata, content and attachment facets are inner classes that read and
 * change that same object, so a change made through one facet shows in the others and in getDTO.
 * Operations that need a stored document throw, return null or a fixed value, or do nothing, and
 * save returns this. getValueResolver turns the dto fields, the current user and today's date into
 * a map, and interpolateQuery fills expressions from it.
 */
package com.dorsatec;

import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAttachment;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.party.Party;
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
import com.dorsatec.index.QueryValueResolverFilter;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.MapValueResolver;
import com.dorsatec.utils.PermLink;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.ValueResolverFilterWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DocumentModelDTO extends AbstractDocumentModel {
	private static final long serialVersionUID = -8647476390753210497L;
	/**
	 * The single backing object for this model and all its facets; getDTO hands back this same
	 * reference.
	 */
	private DocumentDTO dto;
	/**
	 * Stays null when the one-argument constructor is used; getSession returns it as it is.
	 */
	private Session session;
	public DocumentModelDTO(DocumentDTO dto) {
		this.dto=dto;
	}
	public DocumentModelDTO(DocumentDTO dto, Session session) {
		this.dto=dto;
		this.session=session;
	}
	
	/**
	 * A new facet is built on each call, but it keeps no state of its own, since all state lives
	 * in dto.
	 */
	public Attachments attachments() {
		return new AttachmentDto();
	}
	 
	public Metadata metadata() {
		return new MetadataDto();
	}

	public Content content() {
		return new ContentDto();
	}

	public Workflow workflow() {
		return null;
	}

	public JSON json() {
		return null;
	}

	public String getNodePath() {
		return dto.getNode();
	}

	public int getNodeId() {
		return dto.getNodeId();
	}

	public DocumentDTO getDTO() {
		return dto;
	}

	public DocumentDetail getDocumentDetail() {
		return new DocumentDetail(this);
	}

	public long getDocId() {
		return dto.getDocId();
	}

	public String getFilename() {
		return dto.getFilename();
	}

	public Date getCreatedDate() {
		return dto.getCreatedDate();
	}

	public Date getLastModified() {
		return null;
	}

	public void dispatch(String event, Map data) {
		throw new IllegalStateException("Not Supported");
	}

	public void markDirty() {
	}

	public Document getDoc() {
		throw new RuntimeException("Not Supported");
	}

	public Long getSize() {
		return 0L;
	}

	public DocumentStatus getStatus() {
		return DocumentStatus.New;
	}

	/**
	 * True once a pdf stream has been set on the dto, while hasPdf below always returns false.
	 */
	public boolean hasImage() {
		return dto.getPdf()!=null;
	}

	public boolean hasForm() {
		// Decided by the runtime type of the wrapped dto, so only a FormDTO subclass counts as
		// having a form.
		return dto instanceof FormDTO;
	}

	public boolean canCheckout() {
		return false;
	}

	/**
	 * The node is stored as the argument's toString, so an Integer 42 becomes "42"; a null
	 * argument throws NullPointerException.
	 */
	public void moveTo(Object nodeId) {
		dto.setNode(nodeId.toString());
	}

	public boolean hasContent() {
		return dto.getContent()!=null;
	}

	public boolean isEventsEnabled() {
		return false;
	}

	public void setEventsEnabled(boolean val) {
	}

	public boolean isNew() {
		return true;
	}

	public void disableRule(String rule) {
	}

	public ValueResolver getValueResolver() {
		// Built again on every call, so the date entries reflect the current time and the other
		// entries the dto's current values.
		Map map=new HashMap();
		map.put("filename",dto.getFilename());
		map.put("title",dto.getTitle());
		map.put("subject",dto.getSubject());
		User user=Kernel.safeGet(User.class);
		// sessionUser and createdBy are only present when the kernel supplies a User; otherwise
		// expressions that use them find no key.
		if (user!=null) {
			map.put("sessionUser", user.getName());
			map.put("createdBy", user.getName());
		}
		
		String date=DateUtils.getDate(DateUtils.now());
		map.put("date",date);
		map.put("createdDate",date);
		map.put("created",date);
		// Fixed text, independent of getStatus, which returns New.
		map.put("status","Filed");
		
		// removeExtension and getExtension split at the last dot, so "report.final.docx" gives
		// _name "report.final" and ext "docx".
		map.put("_name",FilenameUtils.removeExtension(dto.getFilename()));
		map.put("ext",FilenameUtils.getExtension(dto.getFilename()));
		map.put("node",dto.getNode());
		// Added last so dto indexes override the built-in keys; an index named "date" with value
		// "x" makes date resolve to "x".
		map.putAll(dto.getIndexes());
		return new MapValueResolver(map);
	}

	public String viewLink() {
		throw new RuntimeException("Not Supported");
	}

	public String editPath() {
		throw new RuntimeException("Not Supported");
	}

	public FileObject exportDocumentArchive() {
		return null;
	}

	public File export() {
		throw new RuntimeException("Not Supported");
	}

	public void applyRule(String type, Map<String, String> params) {
	}

	public DocumentModel copyTo(Object nodePath, DocumentDTO dto, CopyOptions options) {
		return null;
	}

	public Map<String, Object> getDefaultEventHeaders() {
		return null;
	}

	public void setDefaultEventHeaders(Map<String, Object> headers) {
	}

	public String exportXML() {
		return null;
	}

	public Form form() {
		return null;
	}

	public String interpolateQuery(String expr) {
		// Wraps the resolver in a QueryValueResolverFilter so values pass through that filter
		// before being placed into the expression.
		return ExpressionUtils.interpolate(expr, new ValueResolverFilterWrapper(getValueResolver(),new QueryValueResolverFilter()));
	}

	public Ownership ownership() {
		return null;
	}

	public void enableRule(String rule) {
	}

	public boolean hasPdf() {
		return false;
	}

	public Signature signature() {
		throw new RuntimeException("Not Supported");
	}

	public void archive() {
	}

	public void waitFor() {
		throw new RuntimeException("Not Supported");
	}

	public void delete() {
		throw new RuntimeException("Not Supported");
	}

	public DocumentModel copyTo(Object path, DocumentDTO dto) {
		throw new IllegalStateException("Not Supported");
	}

	public Session getSession() {
		return session;
	}

	public void on(String eventName, MessageListener l) {
		throw new IllegalStateException("Not Supported");
	}

	public Audits audits() {
		throw new RuntimeException("Not Supported");
	}

	public Email email() {
		throw new RuntimeException("Not Supported");
	}

	public Notes notes() {
		throw new RuntimeException("Not Supported");
	}

	public Security security() {
		throw new RuntimeException("Not Supported");
	}

	public Links links() {
		throw new RuntimeException("Not Supported");
	}

	public Allocations parties() {
		throw new RuntimeException("Not Supported");
	}



	public <T> T f(Class<T> facet) {
		throw new RuntimeException("Not Supported");
	}

	public NodeModel getNode() {
		throw new RuntimeException("Not Supported");
	}
	
	/**
	 * Nothing is persisted; the model keeps holding the same dto.
	 */
	public DocumentModel save() {
		return this;
	}
	
	public DocumentModel save(boolean flush) {
		return this;
	}
	
	/**
	 * Maps two content paths onto the dto: "source" is the content stream and "pdf" the pdf
	 * stream. Paths are matched exactly and case-sensitively; other paths read as null, are
	 * ignored on write, and report false from exists.
	 */
	private class ContentDto implements Content {

		public void checkin() {
			throw new RuntimeException("Not Supported");
		}

		public void checkin(String comment) {
		}

		public void checkin(String comment, InputStream in) {
			throw new RuntimeException("Not Supported");
		}

		public void checkin(String version, String comment, InputStream in) {
			throw new RuntimeException("Not Supported");
		}

		public void update(String path, InputStream in, String comment) {
		}

		public void update(InputStream in, String comment) {
		}

		public void checkout() {
			throw new RuntimeException("Not Supported");
		}

		public StorageStream safeRead(String path) {
			return null;
		}

		public StorageStream read(String path) {
			if ("source".equals(path)) {
				return new StorageStream(dto.getContent());
			}
			if ("pdf".equals(path)) {
				return new StorageStream(dto.getPdf());				
			}
			return null;
		}

		public long write(InputStream in) {
			return write("source", in);
		}

		public long write(String path, InputStream in) {
			return write(path, in, null);
		}

		/**
		 * The comment is ignored and 0 is returned instead of a byte count; a path other than
		 * "source" or "pdf" leaves the dto unchanged.
		 */
		public long write(String path, InputStream in, String comment) {
			if ("source".equals(path)) {
				dto.setContent(in);
			}
			if ("pdf".equals(path)) {
				dto.setPdf(in);
			}
			return 0;
		}

		public void copy(String from, String to) {
			throw new RuntimeException("Not Supported");
		}

		public void add(DocumentVersion ver) {
			
		}

		/**
		 * Clears only the source stream; a pdf stream set on the dto stays.
		 */
		public void delete() {
			delete("source");
		}

		public void delete(String path) {
			if ("source".equals(path)) {
				dto.setContent(null);
			}
			if ("pdf".equals(path)) {
				dto.setPdf(null);
			}			
		}

		public void deleteAll(String path) {
			delete(path);
		}

		public List<DocumentVersion> getVersions() {
			throw new RuntimeException("Not Supported");
		}

		public String getCurrentVersion() {
			return null;
		}

		public void checkin(String version, String comment) {
			
			
		}

		public void copy(long fromDocId, String fromPath, String toPath) {
			
			
		}

		public void restore(String path, String version) {
			throw new RuntimeException("Not Supported");
		}

		public void removeVersion(String path) {
			throw new RuntimeException("Not Supported");
		}

		public long length() {
			return 0;
		}

		public long length(String path) {
			return 0;
		}

		public Party getLockOwner() {
			throw new RuntimeException("Not Supported");
		}

		public boolean isLatest(String version) {
			return true;
		}

		public long getContentSize() {
			throw new RuntimeException("Not Supported");
		}

		public String getMimeType() {
			return null;
		}

		public FileObject getContent() {
			if (dto.getContent()==null) {
				return null;
			}
			// The stored filename goes with the stream, so consumers see the document's own name.
			return new FileObject(dto.getContent(),dto.getFilename());
		}

		public FileObject getPdf() {
			if (dto.getPdf()==null) {
				return null;
			}
			return new FileObject(dto.getPdf(), FileUtils.changeExt(dto.getFilename(), "pdf"));
		}

		public StorageStream read() {
			return new StorageStream(dto.getContent());
		}

		/**
		 * A separate pdf stream wins. Without one, a source whose filename ends in ".pdf" in any
		 * case, such as "Invoice.PDF", is returned as the pdf. A null filename at that point
		 * throws NullPointerException.
		 */
		public InputStream readPdf() {
			InputStream in = dto.getPdf();
			if (in != null) {
				return in;
			}
			if (dto.getFilename().toLowerCase().endsWith(".pdf")) {
				return dto.getContent();
			}
			return null;
		}

		public StorageStream readVersion(String path) {
			throw new RuntimeException("Not Supported");
		}

		public StorageStream readVersion(String path, String version) {
			throw new RuntimeException("Not Supported");
		}

		public String getText() {
			return null;
		}

		public boolean isLockOwner() {
			return false;
		}

		public boolean exists(String path) {
			if ("source".equals(path) && dto.getContent() != null) {
				return true;
			}
			if ("pdf".equals(path) && dto.getPdf() != null) {
				return true;
			}
			return false;
		}

		public boolean exists(String path, String version) {
			return false;
		}

		public PermLink getPermLink() {
			return null;
		}

		public PermLink getPermLink(String path) {
			return null;
		}

		public void createBaseVersion(String path) {
			
			
		}

		public PermLink getDownloadLink() {
			return null;
		}

		public PermLink getDownloadLink(String version) {
			return null;
		}

		public void updatePdf(InputStream stream) {
			
			
		}

		public void updatePdf(InputStream stream, String comment) {
			
			
		}

		public String readString() {
			try {
				// An IOException from reading the content is rethrown unchecked, so callers need
				// no checked handling.
				return IOUtils.toString(dto.getContent());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * When the document itself is a pdf by filename, the same stream is set as both source and
		 * pdf, so both paths point at one stream.
		 */
		public long writePdf(InputStream in) {
			if (dto.getFilename().toLowerCase().endsWith(".pdf")) {
				dto.setContent(in);
			}
			dto.setPdf(in);
			return 0;
		}

		public String getChecksum(String version) {
			return null;
		}

		public List<FileObject> getAll() {
			throw new RuntimeException("Not Supported");
		}

	}
	
	/**
	 * Works directly on the dto's attachment list, so additions and removals change that list in
	 * place; lookups go through find.
	 */
	private class AttachmentDto implements Attachments {
		public AttachmentDTO add(String filename, InputStream is, String description) {
			// This local shadows the outer field, which is why the list is reached through
			// DocumentModelDTO.this.dto.
			AttachmentDTO dto=new AttachmentDTO();
			dto.setFilename(filename);
			dto.setContent(new FileObject(is,filename));
			dto.setDescription(description);
			DocumentModelDTO.this.dto.getAttachments().add(dto);
			return dto;
		}

		public void add(AttachmentDTO attach) {
			DocumentModelDTO.this.dto.getAttachments().add(attach);
		}

		public void addAll(List<AttachmentDTO> attachments) {
			DocumentModelDTO.this.dto.getAttachments().addAll(attachments);			
		}

		public AttachmentDTO add(String filename, InputStream is) {
			return add(filename, is, null);
		}

		/**
		 * A missing filename makes find return null, and remove(null) then leaves a list without
		 * null entries unchanged. Only the first match is removed.
		 */
		public void remove(String filename) {
			DocumentModelDTO.this.dto.getAttachments().remove(find(filename));
		}

		public InputStream get(String filename) {
			AttachmentDTO att=find(filename);
			if (att==null) {
				return null;
			}
			// Inline content takes precedence over a URL; a URL is opened anew on each call, and
			// its IOException is rethrown unchecked.
			if (att.getContent()!=null) {
				return att.getContent().getInputStream();
			}
			if (att.getUrl()!=null) {
				try {
					return new URL(att.getUrl()).openStream();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}

		public List<AttachmentDTO> getAll() {
			return DocumentModelDTO.this.dto.getAttachments();
		}

		public List<FileObject> getAllContent() {
			throw new IllegalStateException("Not supported");
		}

		public AttachmentDTO getMetadata(String filename) {
			return find(filename);
		}

		public boolean exists(String filename) {
			return find(filename)!=null;
		}

		/**
		 * Linear scan returning the first exact, case-sensitive filename match, so with duplicate
		 * names only the first is found. A null filename throws NullPointerException as soon as
		 * the list has an entry.
		 */
		private AttachmentDTO find(String filename) {
			for (AttachmentDTO att:DocumentModelDTO.this.dto.getAttachments()) {
				if (filename.equals(att.getFilename())) {
					return att;
				}
			}
			return null;
		}

		public void add(DocumentAttachment att) {
			
			
		}

		public List<DocumentAttachment> list() {
			return null;
		}
		
	}
	
	
	/**
	 * Routes title, subject and filename to the dto's own fields, matched case-insensitively, and
	 * stores every other key in the dto's index map under the key as given.
	 */
	private class MetadataDto implements Metadata {
		public void set(String index, String value) {
			if ("title".equalsIgnoreCase(index)) {
				DocumentModelDTO.this.dto.setTitle(value);
			}
			else if ("subject".equalsIgnoreCase(index)) {
				DocumentModelDTO.this.dto.setSubject(value);
			}
			else if ("filename".equalsIgnoreCase(index)) {
				DocumentModelDTO.this.dto.setFilename(value);
			} else {
				DocumentModelDTO.this.dto.getIndexes().put(index, value);
			}
		}

		/**
		 * Entries are applied in the map's iteration order, each through the single-key set, so
		 * routing rules apply per key.
		 */
		public void set(Map<String, String> indexes) {
			for (String index:indexes.keySet()) {
				set(index, indexes.get(index));
			}			
		}

		public String get(String index) {
			// Reads through a freshly built map. Filename is never in it unless the index map
			// holds that key, because set stores filename only on the dto field.
			return getAll().get(index);
		}

		public Map<String, String> getAll() {
			// A new map on each call; changing it does not change the dto. Indexes are added after
			// title and subject, so an index stored directly under "title" replaces the field
			// value here.
			Map<String, String> indexes=new HashMap<String, String>();
			indexes.put("title", DocumentModelDTO.this.dto.getTitle());
			indexes.put("subject", DocumentModelDTO.this.dto.getSubject());
			indexes.putAll(DocumentModelDTO.this.dto.getIndexes());
			return indexes;
		}
	}
}
