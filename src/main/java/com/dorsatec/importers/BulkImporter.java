/*
 * Imports every file found under a directory into one document node, spreading the work over a
 * pool of worker threads. run opens a task and starts poolSize Importer workers that share a queue
 * of at most 1000 files. It then has QueueingDirectoryWalker fill that queue with files matching
 * the inclusion and exclusion patterns, and watches the queue until it drains before reporting
 * success. Each Importer polls files, creates either an archive import or a plain document,
 * optionally copies folder names into metadata, and updates the shared count and task status. The
 * fields are read while run executes, so set them before starting it.
 */
package com.dorsatec.importers;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.UserProcess;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.file.FileDeleteCommand;
import com.dorsatec.utils.file.QueueingDirectoryWalker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkImporter implements Runnable, Identifiable {
	private static final Logger log = LoggerFactory.getLogger(BulkImporter.class);
	private File dir;
	private String node;
	private String type = "normal";
	private User user;
	private String inclusion;
	private String exclusion;
	private String folderIndex;
	/**
	 * Shared by every worker thread, hence atomic; it feeds both the status updates and the final
	 * success message.
	 */
	private AtomicInteger count = new AtomicInteger();
	private boolean deleteAfterImport;
	/**
	 * Number of workers started, and the target that run compares the pool's active count against
	 * when replacing workers.
	 */
	private int poolSize = 1;
	/**
	 * Assigned in run before any worker starts, then read by every worker for its status updates.
	 */
	private Task task;
	
	public BulkImporter(File dir, User user, String node) {
		this.dir = dir;
		this.node = node;
		this.user = user;
	}
	
	public String getInclusion() {
		return inclusion;
	}

	public void setInclusion(String inclusion) {
		this.inclusion = inclusion;
	}

	public String getExclusion() {
		return exclusion;
	}

	public void setExclusion(String exclusion) {
		this.exclusion = exclusion;
	}

	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	public void setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public String getFolderIndex() {
		return folderIndex;
	}

	public void setFolderIndex(String folderIndex) {
		this.folderIndex = folderIndex;
	}

	@Override
	public void run() {
		try {
			task = Kernel.get(TaskManager.class).beginTask("Bulk Import from " + dir);
			
			// One bounded queue shared by the walker, which adds files, and by every worker, which
			// takes them.
			BlockingQueue<File> queue = new ArrayBlockingQueue<>(1000);
			ThreadPoolExecutor executors = (ThreadPoolExecutor)Executors.newFixedThreadPool(poolSize, new ExecutorUtils.UncaughtExceptionHandler());
			for (int i = 0; i < poolSize; i++) {
				executors.execute(new Importer(queue, user));
			}
			
			QueueingDirectoryWalker walker = new QueueingDirectoryWalker(dir, inclusion, exclusion);
			walker.walk(queue);
			
			// A worker exits when a poll waits the full timeout with nothing to take. While files
			// remain, each 250 ms tick submits one replacement worker if fewer than poolSize are
			// active.
			while (queue.peek() != null) {
				if (executors.getActiveCount() != poolSize) {
					executors.execute(new Importer(queue, user));
				}
				Utils.sleep(250);
			}
			
			// Waits one poll timeout after the queue empties so workers can finish files they
			// already took before the count is read; idle workers exit after the same timeout.
			Utils.sleep(Utils.prop(10000, "folder.import.wait.timeout"));
			task.success("Imported " + count.get() + " documents");
			executors.shutdown();
		} catch (Exception e) {
			// Any exception here, including one from the walker, marks the whole task failed with
			// its message.
			task.failure(e.getMessage());
			log.error("Error while importing folders", e);
		}
	}
	
	@Override
	public Serializable getId() {
		return "Bulk Importer - " + dir;
	}
	
	/**
	 * Worker that runs as the given user and keeps taking files until none arrive within
	 * folder.import.wait.timeout (default 10000 ms) or it is interrupted.
	 */
	private class Importer extends UserProcess {
		private BlockingQueue<File> queue;
		
		private Importer(BlockingQueue<File> queue, User user) {
			super(user);
			this.queue = queue;
		}

		@Override
		public void execute(Session session) {
			DbManager db = Kernel.get(DbManager.class);
			
			int count = 0;
			int batchSize = Utils.prop(20, "folder.import.batch.size");
			while (true) {
				File file;
				try {
					file = queue.poll(Utils.prop(10000, "folder.import.wait.timeout"), TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				}
				
				if (file == null) {
					return;
				}
				
				// With the default batch size of 20, the transaction is committed, closed and
				// reopened before the 1st, 21st, 41st file and so on.
				if (count++ % batchSize == 0) {
					db.commitTx();
					db.close();
					db.beginTx();
				}
				
				// The archive type hands the whole file to importDocumentArchive; any other type
				// stores the file as one document under node.
				if (BulkImporter.this.type.equals("archive")) {
					session.importDocumentArchive(file);
				} else {
					try {
						DocumentModel doc = session.createDocument(node, file.getName(), new FileInputStream(file));
						if (!Utils.isEmpty(folderIndex)) {
							// Worked example: with dir /data, file /data/2020/acme/inv/a.pdf and
							// folderIndex year,client, the relative folder is 2020/acme/inv, so
							// year gets 2020 and client gets acme/inv. A file directly in dir
							// yields one empty part, so only the first index is set, to an empty
							// string.
							String folder = file.getParentFile().getAbsolutePath().replace(dir.getAbsolutePath(), "");
							// Backslashes become slashes so the stripping and splitting below see
							// one separator style.
							folder = folder.replaceAll("\\\\", "/");
							if (folder.startsWith("\\") || folder.startsWith("/")) {
								folder = folder.substring(1);
							}
							String[] parts = folder.split("\\\\|/");
							String[] indexes = folderIndex.split(",");
							// each folder level fills one index; the last index takes the rest of the path
							for (int i = 0; i < indexes.length; i++) {
								if (i == parts.length) {
									break;
								}
								
								if (i == indexes.length - 1) {
									doc.metadata().set(indexes[i], StringUtils.join(Arrays.copyOfRange(parts, i, parts.length), "/"));
								} else {
									doc.metadata().set(indexes[i], parts[i]);
								}
							}
							// The document is saved again only when folder metadata was set.
							doc.save();
						}
					} catch (FileNotFoundException e) {
						// A file that cannot be opened is logged and skipped, yet still counted
						// below.
						log.error("Could not find: " + file);
					}
				}
				task.status(0, "Imported " + BulkImporter.this.count.incrementAndGet() + " documents");
				if (deleteAfterImport) {
					// Deletion is registered through onCommit rather than done here, tying removal
					// of the source file to the transaction that imported it.
					db.onCommit(new FileDeleteCommand(file));
				}
			}
		}
		
	}
}
