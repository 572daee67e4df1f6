/*
 * List index field whose type is LONG_LIST.
 */
package com.dorsatec.node;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.node.IndexType;

public class LongListIndexField extends ListIndexField{
    public LongListIndexField(ListIndex list) {
        super(list);
        // Replaces the LIST type that the parent constructor set.
        this.type = IndexType.LONG_LIST;
    }

    public LongListIndexField(String listIndexId) {
        super(listIndexId);
        this.type = IndexType.LONG_LIST;
    }
}
