package com.dorsatec.utils;

import java.util.List;
import java.util.function.Consumer;

/**
 * A path tree (e.g. folder path to values). Paths are '/' separated.
 */
public interface TreeNode<T> {
	/** Adds a value to this node. */
	void addValue(T value);

	/** Adds a value to the node at the path below this one, creating the nodes on the way. */
	void addValue(String path, T value);

	/** The node at the path, or its nearest existing ancestor; null for a null path. */
	TreeNode<T> findNode(String path);

	/** The first value of this node, null if it has none. */
	T getValue();

	/** The values of this node and of all its ancestors, nearest first. */
	List<T> getParentValues();

	/** Offers this node and then each ancestor up to the root. */
	void walkUp(Consumer<TreeNode<T>> consumer);
}
