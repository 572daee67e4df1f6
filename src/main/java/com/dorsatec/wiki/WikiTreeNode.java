/*
 * Entry in the wiki table of contents, created only through the article and directory factories:
 * articles are leaves, and directories hold a child array. Every entry carries a depth and an
 * optional numeric order that drives sorting.
 */
package com.dorsatec.wiki;

import com.dorsatec.utils.Utils;

public class WikiTreeNode implements Comparable<WikiTreeNode> {
	private final String path;
	private final String title;
	private final WikiTreeNode[] children;
	private final boolean isDocument;
	private final int depth;
	private Integer order;

	private WikiTreeNode(boolean isDocument, String path, String title, WikiTreeNode[] children, int depth, Integer order) {
		this.isDocument = isDocument;
		this.path = path;
		this.children = children;
		// Directories always arrive with a null title, so their title is their path; articles use
		// the path only when Utils.isEmpty reports the given title empty.
		this.title = Utils.isEmpty(title) ? path : title;
		this.depth = depth;
		this.order = order;
	}

	static WikiTreeNode article(String path, String title, int depth, Integer order) {
		return new WikiTreeNode(true, path, title, null, depth, order);
	}

	static WikiTreeNode directory(String path, WikiTreeNode[] children, int depth, Integer order) {
		return new WikiTreeNode(false, path, null, children, depth, order);
	}

	public boolean isArticle() {
		return isDocument;
	}

	public boolean isDirectory() {
		return !isDocument;
	}

	public boolean hasChildren() {
		return children != null && children.length > 0;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public int getDepth() {
		return depth;
	}

	public WikiTreeNode[] getChildren() {
		return children;
	}

	public String toString() {
		return title;
	}

	@Override
	public int compareTo(WikiTreeNode o) {
		if (this.order == null && o.order != null)
			return -1;
		else if (this.order != null && o.order == null)
			return 1;
		else if (this.order != null && o.order != null)
			return this.order.compareTo(o.order);

		return this.title.compareTo(o.title);
	}
}
