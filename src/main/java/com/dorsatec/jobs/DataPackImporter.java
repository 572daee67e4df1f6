/*
 * Imports a jar or zip pack into the repository, under an optional base node. A pack that contains
 * data.xml is handed whole to the session's document-archive import. Any other pack is buffered
 * and read twice. extractIndexes first collects metadata from each folder's "<folder>.csv". The
 * main pass then creates folders, creates or updates documents with that metadata, and sets aside
 * the "<folder>.items.csv" files and the PT-SCRIPTS files. Scripts run after every entry has been
 * read, followed by the item CSVs. The text of message.txt is returned, if there is one.
 */
package com.dorsatec.jobs;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbConfig;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.csv.CSVIterator;
import com.dorsatec.utils.db.DB;
import com.dorsatec.workflow.WorkflowEngine;

import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPackImporter {

	private static final Logger log = LoggerFactory.getLogger(DataPackImporter.class);
	
	@In
	private DbManager db;
	
	@In
	private DbConfig config;

	private boolean updateDocuments;

	private Session session;

	public DataPackImporter(Session session, boolean updateDocuments) {
		this.session = session;
		this.updateDocuments = updateDocuments;
		this.db = Kernel.get(DbManager.class);
		this.config = Kernel.get(DbConfig.class);
	}
	
	/**
	 * If "to" resolves to no node, basePath stays empty, and each document must then sit inside a
	 * folder of the pack.
	 */
	public String importDataPack(Object to, InputStream content) {
		Node node = db.resolve(Node.class, to);
		String basePath = "";
		if (node != null) {
			basePath = node.getFullPath() + "/";
		}
		JarInputStream jar = null;
		String message = null;
		try {
			// The whole pack is held in memory because isDocumentArchive, extractIndexes and the
			// main pass each open their own stream over these bytes.
			byte[] bytes = IOUtils.toByteArray(content);
			if (isDocumentArchive(bytes)) {
				session.importDocumentArchive(new ByteArrayInputStream(bytes));
				return "";
			}
			Map<String,Map> indexes = extractIndexes(bytes);
			Map<String,String> scripts = new LinkedHashMap<String, String>();
			jar = new JarInputStream(new ByteArrayInputStream(bytes));
			JarEntry entry;
			Map<String,InputStream> items = new HashMap<>();
			// The order of the branches matters. Index and item CSVs are picked out before the
			// name filter and before PT-SCRIPTS handling, and directories reach the node-creation
			// branch only after those checks.
			while ((entry = jar.getNextJarEntry()) != null) {
				String folderPath = getFolderPath(entry);
				String folderName = getFolderName(folderPath);
				String name = FilenameUtils.getName(entry.getName());
				// Folder index CSVs were already read by extractIndexes
				if (!entry.isDirectory() && name.equals(folderName + ".csv")) {
					continue;
				}
				else if (!entry.isDirectory() && name.equals(folderName + ".items.csv")) {
					// The items CSV is copied out now, because the jar stream moves on to the next
					// entry; the rows are read after all entries are done.
					items.put(folderPath, new ByteArrayInputStream(IOUtils.toByteArray(jar)));
				}
				else if (!shouldImport(entry, name)) {
					continue;
				}
				else if (entry.getName().contains("PT-SCRIPTS")) {
					// Groovy and SQL files are only collected here. The LinkedHashMap makes them
					// run later in the order they appear in the pack. YAML files are imported at
					// once, and a failure is only logged. Zip files go to importArchive, and other
					// files are ignored.
					if (entry.getName().endsWith(".groovy") || entry.getName().endsWith(".sql")) {
						scripts.put(entry.getName(), new String(IOUtils.toByteArray(jar)));
					}
					else if (entry.getName().endsWith("message.txt")) {
						message = new String(IOUtils.toByteArray(jar));
					}
					else if (entry.getName().toLowerCase().endsWith("yml")) {
						try {
							session.importEntities(new String(IOUtils.toByteArray(jar)));
						} catch (Exception e) {
							log.warn("Failed to import config ttems: " + entry.getName(), e);
						}
					}
					else if (entry.getName().toLowerCase().endsWith("zip")) {
						importArchive(entry.getName(), jar);
					}
					else {
						continue;
					}
					log.info("Processed: {}", entry.getName());
					// A new transaction is begun after each processed script-folder entry.
					db.newTx();
					continue;
				}
				else if (entry.isDirectory() && db.resolve(Node.class, basePath + entry.getName()) == null) {
					// Folder nodes are created only when missing, so re-importing a pack does not
					// fail on folders that already exist.
					session.createNode(basePath + entry.getName());
				}
				else if (!entry.isDirectory()) {
					String file = FilenameUtils.getName(entry.getName());
					if (Utils.isEmpty(file)) {
						continue;
					}
					if (Utils.isEmpty(basePath + folderPath)) {
						throw new ValidationException("Cannot import document into root node, either specify a folder or base node");
					}
					byte[] data = IOUtils.toByteArray(jar);
					DocumentModel doc;
					if (updateDocuments) {
						doc = session.getDocument(basePath + folderPath + "/" + file);
						if (doc != null) {
							// Skips a document that is checked out. It also skips one that already
							// has a current version when datapack.overwrite is false; by default
							// that property is true, so versioned documents are overwritten.
							if (doc.isOut() || (!Utils.prop(true, "datapack.overwrite") && !Utils.isEmpty(doc.content().getCurrentVersion()))) {
								log.info("*" + "* Not updating checked out or versioned document *" + "* : {}", doc);
							}
							else {
								log.info("Updating: {}", doc);
								doc.content().write(new ByteArrayInputStream(data));
							}
						}
						else {
							doc = session.createDocument(basePath + folderPath, file, new ByteArrayInputStream(data));
							log.info("Inserted: {}", doc);
						}
					}
					else {
						doc = session.createDocument(basePath + folderPath, file, new ByteArrayInputStream(data));
					}
					// This key is built the same way as in extractIndexes, as folderPath + "/" +
					// filename, so a CSV row finds its document.
					Map<String,String> map = indexes.get(folderPath + "/" + file);
					if (map != null) {
						doc.metadata().set(map);
					}
					doc.save();
				}
			}
			for (String script : scripts.keySet()) {
				log.info("Executing script: {}", FilenameUtils.getName(script));
				if (script.endsWith(".groovy")) {
					new GroovyShell().evaluate(scripts.get(script));
				}
				else {
					executeSql(FilenameUtils.getName(script), scripts.get(script));
				}
			}
			// Items come from a HashMap, so the order of the folders is not fixed. Each CSV row
			// becomes an item named "item", with the row as its indexes.
			for (String folder : items.keySet()) {
				log.info("Importing items: {} ", folder);
				CSVIterator iter = new CSVIterator(new InputStreamReader(items.get(folder)));
				for (Map row : iter) {
					session.createItem(basePath + folder, new DocumentDTO().filename("item").indexes(row));
				}
			}
		} catch (Exception e) {
			// Any failure, including the root-node validation, stops the whole import and is
			// rethrown through Utils.wrapIfNecessary.
			throw Utils.wrapIfNecessary(e);
		}
		finally {
			IOUtils.closeQuietly(jar);
		}
		return message;
	}
	
	public void executeSql(String filename, String sql) {
		// A file name without a hyphen runs on every database. A name with a hyphen runs only when
		// it ends with "-<type>.sql". For example, if getType() is "h2", "init.sql" and
		// "init-h2.sql" run but "init-other.sql" does not.
		if (!filename.contains("-") || filename.endsWith("-" + config.getType() + ".sql")) {
			DB.get(db.connection()).executeScript(sql);
		}
	}

	private boolean shouldImport(JarEntry entry, String name) {
		// Leaves out hidden files, names starting with "__", Finder and thumbnail files, entries
		// with empty names and anything under META-INF.
		return !name.startsWith(".") && !name.startsWith("__") && !name.endsWith(".DS_Store") 
				&& !name.endsWith("thumbnail.db") && !Utils.isEmpty(name) && !entry.getName().contains("META-INF");
	}
	
	private Map<String, Map> extractIndexes(byte[] bytes) throws IOException {
		Map<String, Map> indexes = new HashMap<String, Map>();
		JarInputStream jar = new JarInputStream(new ByteArrayInputStream(bytes));
		JarEntry entry;
		while ((entry = jar.getNextJarEntry()) != null) {
			String folderPath = getFolderPath(entry);
			String folderName = getFolderName(folderPath);
			String name = FilenameUtils.getName(entry.getName());
			// Each row is keyed by folder path plus its filename column, and that column is
			// removed so only metadata remains; if two rows share a key, the later one replaces
			// the earlier.
			if (!entry.isDirectory() && name.equals(folderName + ".csv")) {
				CSVIterator iter = new CSVIterator(new InputStreamReader(jar));
				while (iter.hasNext()) {
					Map record = iter.next();
					String key = folderPath + "/" + record.get("filename");
					record.remove("filename");
					indexes.put(key, record);
				}
			}
		}
		jar.close();
		return indexes;
	}
	
	/**
	 * Extracts the nested archive into a temporary folder. If it contains "<basename>.xml" at its
	 * top level, it is imported as a workflow; otherwise it is imported as a document archive. An
	 * import failure is only logged, and the temporary folder is always removed.
	 */
	public void importArchive(String path, InputStream is) throws IOException {
		boolean isWorkflow = false;
		String filename = FilenameUtils.getBaseName(path);
		File tempDir = Temp.dir();
		JarInputStream jar = new JarInputStream(is);
		JarEntry entry;
		while ((entry = jar.getNextJarEntry()) != null) {
			if (entry.getName().equals(filename + ".xml")) {
				isWorkflow = true;
			}
			if (entry.isDirectory()) {
				continue;
			}
			FileOutputStream out = null;
			try {
				// resolveEntry rejects entries whose canonical path leaves the temporary folder,
				// such as "../x", before anything is written.
				File file = resolveEntry(tempDir, entry.getName());
				FileUtils.mkdirs(file.getParentFile());
				out = new FileOutputStream(file);
				IOUtils.copy(jar, out);
			}
			finally {
				IOUtils.closeQuietly(out);
			}
		}
		try {
			if (isWorkflow) {
				Kernel.get(WorkflowEngine.class).importWorkflow(filename, tempDir);
			}
			else {
				session.importDocumentArchive(tempDir);
			}
		} catch (Exception e) {
			log.warn("Failed to import document archive: " + filename, e);
		}
		finally {
			FileUtils.cleanDirectory(tempDir);
			tempDir.delete();
		}
	}
	
	private File resolveEntry(File dir, String name) throws IOException {
		File file = new File(dir, name);
		// The trailing separator stops a sibling folder whose name starts with the same prefix
		// from passing the check.
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Archive entry is outside of the target folder: " + name);
		}
		return file;
	}
	
	public boolean isDocumentArchive(byte[] bytes) throws IOException {
		JarEntry entry;
		JarInputStream jar = new JarInputStream(new ByteArrayInputStream(bytes));
		try {
			while ((entry = jar.getNextJarEntry()) != null) {
				// Only an entry named exactly "data.xml" at the top level counts; a data.xml
				// inside a folder does not.
				if (entry.getName().equals("data.xml")) {
					return true;
				}
			}
			return false;
		} finally {
			IOUtils.closeQuietly(jar);
		}
	}
	
	private String getFolderName(String folderPath) {
		if (folderPath.contains("/")) {
			// Returns the last path segment, so "a/b" gives "b"; a path without a slash is
			// returned unchanged.
			return folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());
		}
		else {
			return folderPath;
		}
	}

	/**
	 * Both passes use this same path, so the index keys and the document lookups match.
	 */
	private String getFolderPath(JarEntry entry) {
		return Utils.trimPath(FilenameUtils.getPath(entry.getName()));
	}

}
