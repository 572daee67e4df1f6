/*
 * Presents one stored or still-uploading document as an FTP file for the Apache FtpServer ftplet
 * API. Each instance holds a folder, a filename and an optional document id, and each read of
 * permissions, size, date or content looks the document up by id again inside a TxTemplate
 * transaction. Writes always go to the FtpUploadService as uploads, while delete and move are
 * handed to that service unless a BypassMode component is registered in the Kernel, in which case
 * they act on the stored document directly. When no document id is set, existence and content fall
 * back to the upload service's pending files.
 */
package com.dorsatec.ftp;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentFtpFile extends AbstractFtpFile {
	private static final Logger log = LoggerFactory.getLogger(DocumentFtpFile.class);
	
	String folder;
	String filename;
	/**
	 * Null when no stored document matched at construction; many methods then return defaults or
	 * defer to the upload service.
	 */
	private Long docId;
	private Session session;
	private FtpUploadService uploads;
	
	public DocumentFtpFile(DocumentModel doc) {
		this.session = doc.getSession();
		this.folder = doc.getNode().getFullPath();
		this.filename = doc.getFilename();
		this.uploads = Kernel.get(FtpUploadService.class);
		this.docId = doc.getDocId();
	}
	
	public DocumentFtpFile(Session session, String folder, String filename) {
		// The lookup uses the folder and filename as passed, before the empty-folder split below;
		// for example folder "" and filename "docs/a.pdf" end up as folder "docs/" and filename
		// "a.pdf".
		DocumentModel doc = session.getDocument(folder + "/" + filename);
		if ( doc != null )
			docId = doc.getDocId();
		
		this.filename = filename;
		this.folder = folder;
		if ( Utils.isEmpty(folder) ) { //Sigh. Ftpplets rewrite commands to be relative when they're under a virtual folder. But not always. Sigh
			this.folder = FilenameUtils.getPath(filename);
			this.filename = FilenameUtils.getName(filename);
		}
		this.session = session;
		this.uploads = Kernel.get(FtpUploadService.class);
	}
	
	public Long getDocId() {
		return docId;
	}
	
	@Override
	public String getAbsolutePath() {
		return folder + "/" + filename;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean doesExist() {
		// A deletion recorded by the upload service hides both a stored document and a pending
		// upload.
		if ( uploads.isDeleted( getAbsolutePath() ) )
			return false;
		return docId != null || uploads.getFile( getAbsolutePath() ) != null;
	}

	@Override
	public boolean isReadable() {
		return hasAccess(Permission.READ_CONTENT);
	}

	@Override
	public boolean isWritable() {
		return hasAccess(Permission.WRITE);
	}

	@Override
	public boolean isRemovable() {
		return hasAccess(Permission.DELETE);
	}

	/**
	 * With no document id the folder node's permission for the session user decides, which covers
	 * a file not yet stored; with an id the document's own security decides, and a document no
	 * longer found gives false.
	 */
	private boolean hasAccess(final Permission perm) {
		return TxTemplate.execute(new TxCallbackReturn<Boolean>() {
			@Override
			public Boolean doInTx(DbManager db) {
				if ( docId == null )
					return session.getNode( folder ).hasPermission( session.getUser(), perm );
				DocumentModel doc = session.getDocument(docId);
				if ( doc == null )
					return false;
				return doc.security().has(perm);
			}
		});
	}

	@Override
	public long getLastModified() {
		if ( docId == null )
			return 0L;
		return TxTemplate.execute(new TxCallbackReturn<Long>() {
			@Override
			public Long doInTx(DbManager db) {
				DocumentModel doc = session.getDocument(docId);
				if ( doc == null )
					return 0L;
				// A document never modified reports its creation date instead.
				if ( doc.getDoc().getLastModified() != null )
					return doc.getDoc().getLastModified().getTime();
				return doc.getDoc().getCreatedDate().getTime();
			}
		});
	}

	@Override
	public boolean setLastModified(long time) {
		return false; //we ignore that
	}

	@Override
	public long getSize() {
		if ( docId == null )
			return 0L;
		return TxTemplate.execute(new TxCallbackReturn<Long>() {
			@Override
			public Long doInTx(DbManager db) {
				DocumentModel doc = session.getDocument(docId);
				if ( doc != null )
					return Utils.def( doc.getSize(), 0L );
				return 0L;
			}
		});
	}

	@Override
	public boolean mkdir() {
		log.debug("mkdir {}/{}", folder, filename);
		return false;
	}

	@Override
	public boolean delete() {
		// When Kernel.safeGet finds no BypassMode, the delete is only recorded in the upload
		// service and reported as done at once.
		if ( Kernel.safeGet(BypassMode.class) == null ) {
			Kernel.get(FtpUploadService.class).delete( this );
			return true;
		}
		
		if ( docId == null ) //no stored document to delete
			return true;
		
		log.debug("delete {}/{}", folder, filename);
		// Any exception thrown in the transaction is logged and turns into false rather than
		// reaching the FTP server.
		try {
			TxTemplate.execute(new TxCallback() {
				@Override
				public void doInTx(DbManager db) {
					session.getDocument(docId).delete();
				}
			});
			return true;
		} catch ( Exception e ) {
			log.error("Error deleting: " + this, e);
			return false;
		}
	}

	@Override
	public boolean move(final FtpFile ftpFile) {
		log.trace("try move {} -> {}", this, ftpFile);
		if ( Kernel.safeGet(BypassMode.class) == null ) { //hand the move over to the upload service
			FtpUploadService uploadService = Kernel.get(FtpUploadService.class);
			uploadService.rename( this, ftpFile );
			return true;
		}
		// A file still uploading (not stored yet) is moved as an upload rather than as a stored document;
		// a stored one is moved itself, not the new file written to its name after the rename.
		FtpFile uploading = uploads.getFile( getAbsolutePath() );
		if ( uploading != null && docId == null ) {
			uploading.move(ftpFile);
			return true;
		}
		// A TempFtpFile target carries out the move itself through moveFrom.
		if ( ftpFile instanceof TempFtpFile )
			return ((TempFtpFile)ftpFile).moveFrom( this );
		
		try {
			TxTemplate.execute(new TxCallback() {
				@Override
				public void doInTx(DbManager dbManager) {
					// The target is a DocumentFtpFile, or a NodeFtpFile where the new name has no dot
					// (PapertrailFilesystemView.getFile takes such a name for a folder).
					DocumentFtpFile to = ftpFile instanceof DocumentFtpFile ? (DocumentFtpFile)ftpFile
						: new DocumentFtpFile(session, FilenameUtils.getFullPathNoEndSeparator(ftpFile.getAbsolutePath()), ftpFile.getName());
					// The leading "/" is dropped before comparing with the node path; for example
					// to.folder "/inbox" becomes "inbox", and if the document already sits in
					// "inbox" only its filename metadata changes.
					String folder = Utils.trimStart( to.folder, "/" );
					DocumentModel doc = session.getDocument(docId);
					if ( doc.getNode().getFullPath().equals(folder) ) { //rename
						String source = doc.getFilename();
						log.debug("rename: {} -> {}", doc, to.filename);
						doc.metadata().set("_filename", to.filename);
						doc.audits().add("EDITED_INDEXES", "Filename: " + source + " -> " + doc.getFilename());
					} else { //move
						String source = doc.getNodePath();
						log.debug("move {} -> {}", doc, to.folder);
						doc.moveTo( to.folder );
						doc.audits().add("MOVED", source + " -> " + doc.getNodePath());
						// The filename metadata is written only when the target name differs, so a
						// plain move to another folder keeps the name.
						if ( !doc.getFilename().equals(to.filename) ) //moved under a new name
							doc.metadata().set("_filename", to.filename);
					}
				}
			});
			return true;
		} catch ( Exception e ) {
			log.error("Error moving " + this + " to " + ftpFile, e);
			return false;
		}
	}

	@Override
	public List<FtpFile> listFiles() {
		log.debug("list {}/{}", folder, filename);
		return Collections.emptyList();
	}

	@Override
	public OutputStream createOutputStream(long offset) {
		log.debug("create outputstream {}/{} offset {}", folder, filename, offset);
		// The upload gets the document id, null for a new file, and the offset, so a resumed
		// upload can continue an existing document.
		return uploads.newUpload(folder, filename, session.getUser(), offset, docId);
	}

	@Override
	public InputStream createInputStream(long offset) {
		InputStream in = null;
		if ( docId != null ) {
			in = TxTemplate.execute(new TxCallbackReturn<InputStream>() {
				@Override
				public InputStream doInTx(DbManager db) {
					DocumentModel doc = session.getDocument(docId);
					return ( doc == null ? null : doc.content().read() );
				}
			});
		}
		// Counted on every call, including when the empty stream below is returned.
		Monitoring.getCounter("file-download").increase();
		log.debug("create inputstream {}/{}", folder, filename);
		// A null stream means no stored content, so a pending upload is tried next; with neither,
		// an empty stream is returned so the caller never receives null.
		if ( in == null ) { //see if it's pending
			in = uploads.getUpload( folder + "/" + filename );
			if ( in == null )
				in = new NullInputStream(0);
		}
		try {
			// Skips until offset is reached or the stream ends, so a resumed download starts at offset.
			if ( offset > 0 )
				IOUtils.skip(in, offset);
			return in;
		} catch ( IOException e ) {
			// The IOException from skipping is rethrown unchecked because this method declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		String s = "";
		// The status suffixes are worked out only with debug logging on, so the upload service is
		// not queried otherwise.
		if ( log.isDebugEnabled() ) {
			if ( uploads.isDeleted( getAbsolutePath() ) )
				s += " (deleted)";
			if ( docId == null && uploads.getFile( getAbsolutePath() ) != null )
				s += " (pending)";
		}
		return "Document[" + folder + "/" + filename + " (" + docId + ")]" + s; 
	}
}
