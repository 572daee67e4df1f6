// Stands in for a library that no registry serves: a sorted map doing the prefix search of a radix tree.
package ds.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keys are kept sorted, so the keys sharing a prefix form one contiguous range. Reads need no lock.
 */
public class RadixTreeImpl<T> implements RadixTree<T> {

    private final ConcurrentNavigableMap<String, T> map = new ConcurrentSkipListMap<>();

    @Override
    public void insert(String key, T value) {
        if (map.putIfAbsent(key, value) != null) {
            throw new DuplicateKeyException("Duplicate key: '" + key + "'");
        }
    }

    @Override
    public boolean delete(String key) {
        return map.remove(key) != null;
    }

    @Override
    public List<T> searchPrefix(String prefix, int max) {
        List<T> result = new ArrayList<>();
        // every key starting with prefix sorts at or after prefix and before prefix + the highest char
        for (T value : map.subMap(prefix, true, prefix + Character.MAX_VALUE, false).values()) {
            if (result.size() >= max) break;
            result.add(value);
        }
        return result;
    }
}
