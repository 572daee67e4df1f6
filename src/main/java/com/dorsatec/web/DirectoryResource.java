/*
 * Lists file-system entries for a tree browser and returns them as Directory beans serialized to
 * JSON or XML. A node of "root" lists the file-system roots, and any other value is read as a
 * path. By default only directories are returned, while a fileTypes value containing "all" also
 * includes files. Each bean also records whether its directory has visible subdirectories.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("directory")
@Service
@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML })
@AdminService
public class DirectoryResource {

	@GET
	@Path("list")
	@Inline(false)
	public List<String> get(@QueryParam("node") String node, @QueryParam("fileTypes") @DefaultValue("directory") String fileTypes) {
		File[] directories;

		// Hidden entries are skipped only below the roots, because roots are listed as they are.
		boolean root = node.equals("root");

		if (root) {
			directories = File.listRoots();
		} else {
			directories = new File(node).listFiles();
		}

		List list = new ArrayList<Directory>();

		// listFiles gives null when the node is not a readable directory, and in that case an
		// empty list is returned.
		if (directories == null) {
			return list;
		}

		for (File folder : directories) {
			if (!root && folder.isHidden()) {
				continue;
			}

			// This is a substring test, so a value such as "directory,all" also includes files.
			if (!folder.isDirectory() && !fileTypes.contains("all"))
				continue;

			list.add(new Directory(folder));
		}

		return list;
	}

	public static class Directory {

		private String text;
		private String id;
		private boolean leaf;
		private String iconCls;

		public Directory(File dir) {
			// Roots such as "/" have an empty name, so their absolute path becomes the label; id
			// is always the absolute path, which a client passes back as node to expand the entry.
			this.text = Utils.isEmpty(dir.getName()) ? dir.getAbsolutePath() : dir.getName();
			this.id = dir.getAbsolutePath();
			this.leaf = isLeafDirectory(dir);
			this.iconCls = dir.isDirectory() ? "leaf-folder" : "leaf-file";
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getIconCls() {
			return iconCls;
		}

		public boolean isLeaf() {
			return leaf;
		}

		public void setLeaf(boolean leaf) {
			this.leaf = leaf;
		}

		/**
		 * A plain file is a leaf, and a directory is a leaf unless it holds at least one
		 * non-hidden subdirectory, so a folder holding only files is a leaf.
		 */
		private boolean isLeafDirectory(File dir) {
			if (!dir.isDirectory()) {
				return true;
			}

			File[] list = dir.listFiles();
			if (list != null) {

				for (File file : list) {
					if (file == null) {
						continue;
					}

					if (file.isDirectory() && !file.isHidden()) {
						return false;
					}
				}
			}
			return true;
		}
	}
}
