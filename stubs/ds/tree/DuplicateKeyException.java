// Stands in for a library that no registry serves: thrown by RadixTree.insert for a key already present.
package ds.tree;

public class DuplicateKeyException extends RuntimeException {

    public DuplicateKeyException(String message) {
        super(message);
    }
}
