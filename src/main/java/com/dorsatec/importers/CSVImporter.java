/*
 * Creates one document per row of a CSV file, using a pool of worker threads that run as the given
 * user. run parses the file with the configured delimiter and qualifier and starts
 * csv.import.threads workers (default 1). It pushes each row into a queue of at most 1000 rows,
 * then waits for the queue to drain and reports the shared counter as the task result. Each
 * Importer turns a row into a DocumentDTO: the filename column names the document, path supplies
 * its content, node is appended to baseNode, and every other column becomes an index.
 */
package com.dorsatec.importers;

import com.dorsatec.DocumentDTO;
import com.dorsatec.Session;
import com.dorsatec.UserProcess;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.csv.CSVIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVImporter implements Runnable, Identifiable {
	private static final Logger log = LoggerFactory.getLogger(CSVImporter.class);
	private File file;
	private String baseNode;
	private User user;
	private String delimiter = ",";
	private String qualifier;
	private Task task;
	/**
	 * Incremented by every worker after each created document.
	 */
	private AtomicInteger counter = new AtomicInteger();
	
	public CSVImporter(File file, String baseNode, User user) {
		this.file = file;
		this.baseNode = Utils.def(baseNode, "");
		this.user = user;
	}
	
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}
	
	@Override
	public void run() {
		Reader reader = null;
		task = Kernel.get(TaskManager.class).beginTask("CSV Import from " + file);
		try {
			reader = new FileReader(file);
			CSVIterator iter = new CSVIterator(reader);
			iter.setDelimiter(delimiter);
			iter.setQualify(qualifier);
			iter.init();
			
			BlockingQueue<Map<String, String>> queue = new ArrayBlockingQueue<Map<String, String>>(1000);
			
			int poolSize = Utils.prop(1, "csv.import.threads");
			
			ThreadPoolExecutor executors = (ThreadPoolExecutor)Executors.newFixedThreadPool(poolSize, new ExecutorUtils.UncaughtExceptionHandler());
			for (int i = 0; i < poolSize; i++) {
				executors.execute(new Importer(queue, baseNode, user));
			}
			
			while (iter.hasNext()) {
				Map<String, String> row = iter.next();
				// Each time the full queue refuses the row for 250 ms, a replacement worker is
				// started if some have exited, so rows keep draining; the same row is offered
				// again until accepted.
				while (!queue.offer(row, 250, TimeUnit.MILLISECONDS)) {
					if (executors.getActiveCount() != poolSize) {
						executors.execute(new Importer(queue, baseNode, user));
					}
				}
			}
			
			// Same drain watch as during reading: one replacement worker per 250 ms tick while
			// rows remain.
			while (queue.peek() != null) {
				if (executors.getActiveCount() != poolSize) {
					executors.execute(new Importer(queue, baseNode, user));
				}
				Utils.sleep(250);
			}
			
			// Gives workers one poll timeout to finish rows they already took before the success
			// count is read.
			Utils.sleep(Utils.prop(10000, "csv.import.wait.timeout"));
			task.success("Imported " + counter.get() + " documents");
			executors.shutdown();
		} catch (Exception e) {
			task.failure(e.getMessage());
			log.error("Error while importing csv", e);
		} finally {
			// The reader is closed whether the import succeeded or failed.
			IOUtils.closeQuietly(reader);
		}
	}
	
	@Override
	public Serializable getId() {
		return "Bulk Importer - " + file;
	}
	
	/**
	 * Worker that takes rows until none arrive within csv.import.wait.timeout (default 10000 ms)
	 * or it is interrupted.
	 */
	private class Importer extends UserProcess {
		private BlockingQueue<Map<String, String>> queue;
		private String baseNode;
		
		private Importer(BlockingQueue<Map<String, String>> queue, String baseNode, User user) {
			super(user);
			this.queue = queue;
			this.baseNode = baseNode;
		}
		
		@Override
		public void execute(Session session) {
			DbManager db = Kernel.get(DbManager.class);
			
			int count = 0;
			int batchSize = Utils.prop(200, "csv.import.batch.size");
			while (true) {
				Map<String, String> record = null;
				try {
					record = queue.poll(Utils.prop(10000, "csv.import.wait.timeout"), TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				}
				
				if (record == null) {
					return;
				}
				
				if (log.isDebugEnabled()) {
					log.debug(record.toString());
				}
				DocumentDTO dto = new DocumentDTO();
				
				String filename = record.get("filename");
				// Rows without a filename are skipped before they count toward the batch or the
				// counter.
				if (Is.empty(filename)) {
					log.warn("Skipping row with missing filename: {}", record);
					continue;
				}
				
				// path is taken out of the row so it is not stored as an index; a file that cannot
				// be opened skips the row.
				String path = record.remove("path");
				if (!Is.empty(path)) {
					try {
						dto.setContent(new FileInputStream(new File(path)));
					} catch (FileNotFoundException e) {
						log.error("Failed to find file", e);
						continue;
					}
				}
				
				// filename and node are removed too, leaving only the remaining columns as
				// indexes.
				record.remove("filename");
				
				String node = record.get("node");
				node = node != null ? node : "";
				record.remove("node");
				
				// With the default batch size of 200, the transaction is committed, closed and
				// reopened before the 1st, 201st, 401st document and so on.
				if (count++ % batchSize == 0) {
					db.commitTx();
					db.close();
					db.beginTx();
				}
				
				// Worked example: baseNode /root and row filename=a.pdf, path=/in/a.pdf, node=/hr,
				// dept=Sales create a.pdf at /root/hr with the content of /in/a.pdf and the index
				// dept=Sales.
				dto.setIndexes(record);
				dto.setFilename(filename);
				
				session.createDocument(baseNode + node, dto).save();
				task.status(0, "Imported " + counter.incrementAndGet() + " documents");
			}
		}
	}
}
