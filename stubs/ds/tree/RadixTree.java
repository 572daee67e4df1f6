// Stands in for a library that no registry serves: the radix-tree interface, with only the members this project calls.
package ds.tree;

import java.util.List;

/**
 * A map from string keys to values that finds values by key prefix.
 */
public interface RadixTree<T> {

    /**
     * Adds a value under a key; throws DuplicateKeyException when the key is already present.
     */
    void insert(String key, T value);

    /**
     * Removes the key; returns false when it was not present.
     */
    boolean delete(String key);

    /**
     * Up to max values whose keys start with prefix, in key order.
     */
    List<T> searchPrefix(String prefix, int max);
}
