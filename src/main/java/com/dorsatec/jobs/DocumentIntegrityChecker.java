/*
 * Checks that the file records in file_path match what the document, attachment and version tables
 * expect, logging each mismatch and, when fix is set, repairing some of them in the database. It
 * first loads every file_path row into a set of "docId/path" keys, then streams each table in turn
 * and looks its expected paths up in that set, so the set must be complete before the later passes
 * run. Progress goes through a Task, whose final success message carries the row counts.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentIntegrityChecker implements Runnable, Identifiable {

	private static final Logger log = LoggerFactory.getLogger(DocumentIntegrityChecker.class);

	/**
	 * Keys look like "42/source", "42/pdf", "42/attachment/report.doc" or "42/versions/3/source".
	 */
	private Set<String> files = new HashSet<String>();

	/**
	 * When false the checker only logs; when true it also updates rows.
	 */
	private boolean fix;

	public boolean isFix() {
		return fix;
	}

	public void setFix(boolean fix) {
		this.fix = fix;
	}

	/**
	 * Chaining form of setFix, used before run.
	 */
	public DocumentIntegrityChecker fix(boolean fix) {
		this.fix = fix;
		return this;
	}

	@Override
	public void run() {

		DataSource ds = Kernel.get(DataSource.class);

		// Begun before any query, so progress from every pass goes to this one entry.
		final Task task = Kernel.get(TaskManager.class).beginTask("Document integrity check");
		SQLUtils.streamQuery(ds, "file_path", "filePathId", new Handler<ResultSet>() {
			@Override
			public void handle(ResultSet rs) throws Exception {
				files.add(rs.getLong("docId") + "/" + rs.getString("path"));
			}
		}, "docId", "path", "filePathId");

		final AtomicInteger missing = new AtomicInteger();
		final AtomicInteger documents = new AtomicInteger();
		final AtomicInteger attachments = new AtomicInteger();
		final AtomicInteger versions = new AtomicInteger();

		// The allocation query needs the literal true on PostgreSQL and 1 elsewhere; the choice
		// comes from the db.type system property.
		final boolean postgres = "postgresql".equals(System.getProperty("db.type"));

		SQLUtils.streamQuery(ds, "document", "docId", new Handler<ResultSet>() {
			@Override
			public void handle(ResultSet rs) throws Exception {
				// Reports progress with percentage 0 for each row; this call sits outside the try
				// below, so an exception it throws is not swallowed by that catch.
				task.status(0, "Processed " + documents.incrementAndGet() + " documents");

				try {
					long docId = rs.getLong("docId");
					if (rs.getString("contentProfileId") != null && !files.contains(docId + "/source")) {
						// A PDF-content document that lacks its source but has a pdf file is
						// repaired by renaming that pdf row's path to source.
						if (fix & rs.getString("contentProfileId").startsWith("PDF") && files.contains(docId + "/pdf")) {
							log.error("Repairing missing source file with pdf: {} ", docId);
							Number filePathId = SQLUtils.firstResult(Number.class, ds, "SELECT filePathId FROM file_path WHERE docId = ? and path = 'pdf'", docId);
							SQLUtils.executeStatement(ds, "UPDATE file_path SET path = 'source' WHERE filePathId = ? ", filePathId);
						}
						else {
							log.error("Missing source file: {}", docId);
							missing.incrementAndGet();
						}
					}

					if ("PDF".equals(rs.getString("imageProfileId")) && !files.contains(docId + "/pdf")) {
						log.error("Missing pdf file: {}", docId);
						missing.incrementAndGet();
					}

					// Only documents in these three statuses are expected to have current users
					// matching their allocations.
					if (rs.getString("status").equals("Current") || rs.getString("status").equals("Out") ||
							rs.getString("status").equals("Diarized")) {

						String currentUsers = rs.getString("currentUsers");
						// A null list becomes "", which splits into one empty name.
						currentUsers = currentUsers == null ? "" : currentUsers;

						// the actual users
						List<Map> allocs = SQLUtils.query(ds, "SELECT name FROM document_allocation INNER JOIN users on document_allocation.userId = users.userId WHERE isCurrent = " + (postgres ? "true" : "1") + " AND docId = ?", docId);
						List<String> users = new ArrayList<>();
						for (Map row : allocs) {
							users.add(row.get("name").toString());
						}

						// Example: currentUsers "ann, bob" with allocations [ann] gives 2 against
						// 1, and the loop below also logs "bob" after trimming. With no
						// allocations and currentUsers null, the single empty name gives 1 against
						// 0.
						boolean requiresFix = currentUsers.split(",").length != users.size();

						// current users, doesn't match allocations
						for (String user : currentUsers.split(",")) {
							if (!users.contains(user.trim())) {
								log.error("{} has a currentUser with no allocation: {}", docId, user);
								requiresFix = true;
							}
						}

						// rewrite currentUsers from the allocations
						if (fix && requiresFix) {
							currentUsers = StringUtils.join(users, ", ");
							log.error("{} updating currentUsers {} -> {}", docId, rs.getString("currentUsers"), currentUsers);
							// With no allocations left, the document loses its current users and
							// is set to Filed.
							if (Utils.isEmpty(currentUsers)) {
								SQLUtils.executeStatement(ds, "UPDATE document SET currentUsers = NULL, status = 'Filed' WHERE docId = ?", docId);
							}
							else
								SQLUtils.executeStatement(ds, "UPDATE document SET currentUsers = ? WHERE docId = ?", currentUsers, docId);
						}
					}
				}
				catch (Exception e) {
					// Catching here keeps one bad document from stopping the rest of the stream.
					log.error("Error while running document integrity checker", e);
				}
			}
		}, "docId", "contentProfileId", "imageProfileId", "status", "currentUsers");

		SQLUtils.streamQuery(ds, "document_attachment", "attachmentId", new Handler<ResultSet>() {
			@Override
			public void handle(ResultSet rs) throws Exception {
				task.status(0, "Processed " + attachments.incrementAndGet() + " attachments");
				String path = rs.getLong("docId") + "/attachment/" + rs.getString("filename");
				if (!files.contains(path)) {

					// Looks for a file of the same document under source/ with the attachment's
					// recorded size and renames it to attachment/filename; if none is found it
					// only logs.
					if (fix) {
						// try and find another file with the same size, and change it to this name.
						Number filePathId = SQLUtils.firstResult(Number.class, ds, "SELECT filePathId FROM file_path WHERE docId = ? and path LIKE 'source/%' AND  size = ?", rs.getLong("docId"), rs.getInt("size"));
						if (filePathId == null) {
							log.error("Missing attachment {} - {}", rs.getLong("docId"), rs.getString("filename"));
						}
						else {
							log.error("Repairing missing attachment {} - {} with duplicate source {}", rs.getLong("docId"), rs.getString("filename"), filePathId);
							SQLUtils.executeStatement(ds, "UPDATE file_path SET path = ? WHERE filePathId = ?", "attachment/" + rs.getString("filename"), filePathId);
						}
					}
					else {
						log.error("Missing attachment {} - {}", rs.getLong("docId"), rs.getString("filename"));
					}
				}
			}
		}, "attachmentId", "docId", "filename", "size");

		// Versions are only reported, never repaired, whatever fix is.
		SQLUtils.streamQuery(ds, "document_version", "versionId", new Handler<ResultSet>() {
			@Override
			public void handle(ResultSet rs) throws Exception {
				task.status(0, "Processed " + versions.incrementAndGet() + " versions");
				String path = rs.getLong("docId") + "/versions/" + rs.getString("version") + "/source";
				if (!files.contains(path)) {
					log.error("Missing version {} - {}", rs.getLong("docId"), rs.getString("version"));
				}
			}
		}, "versionId", "docId", "version");

		// These counts are rows processed, not problems found.
		task.success("Processed " + documents.get() + " documents, " + attachments.get() + " attachments, " + versions.get() + " versions");
	}

	@Override
	public Serializable getId() {
		return "Document Integrity Checker";
	}
}
