/*
 * Keeps a tree of named nodes, each with its own value list and a link to its parent. Adding by
 * path creates missing nodes on the way down, lookups stop at the deepest node that exists, and
 * walking up follows the parent links to the root.
 */
package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TreeNodeImpl<T> implements TreeNode<T> {
	private final TreeNodeImpl<T> parent;
	private final Map<String, TreeNodeImpl<T>> children = new ConcurrentHashMap<>();
	private final List<T> values = new CopyOnWriteArrayList<>();

	public TreeNodeImpl() {
		this(null);
	}

	private TreeNodeImpl(TreeNodeImpl<T> parent) {
		this.parent = parent;
	}

	@Override
	public void addValue(T value) {
		// a node holds each value once, however often it is added
		if (!values.contains(value))
			values.add(value);
	}

	@Override
	public void addValue(String path, T value) {
		TreeNodeImpl<T> node = this;
		for (String name : path.split("/")) {
			// Empty segments from leading, trailing or doubled '/' are skipped, so "/a//b/" and
			// "a/b" reach the same node.
			if (name.isEmpty()) continue;
			TreeNodeImpl<T> current = node;
			// The lambda needs an effectively final parent, hence the copy into current.
			node = node.children.computeIfAbsent(name, k -> new TreeNodeImpl<>(current));
		}
		node.addValue(value);
	}

	@Override
	public TreeNode<T> findNode(String path) {
		if (path == null) return null;
		TreeNodeImpl<T> node = this;
		for (String name : path.split("/")) {
			if (name.isEmpty()) continue;
			TreeNodeImpl<T> child = node.children.get(name);
			// A missing name ends the walk: on a tree holding only "a", findNode("a/x/y") returns
			// node a.
			if (child == null) break;
			node = child;
		}
		return node;
	}

	@Override
	public T getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	@Override
	public List<T> getParentValues() {
		List<T> list = new ArrayList<>();
		// Values are collected node by node from this node upward, so the nearest node's values
		// come first.
		walkUp(node -> list.addAll(((TreeNodeImpl<T>) node).values));
		return list;
	}

	@Override
	public void walkUp(Consumer<TreeNode<T>> consumer) {
		for (TreeNodeImpl<T> node = this; node != null; node = node.parent) {
			consumer.accept(node);
		}
	}
}
