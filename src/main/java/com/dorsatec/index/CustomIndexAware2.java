package com.dorsatec.index;

import java.util.Collection;

/**
 * An output format whose columns are replaced by the custom fields of the query.
 */
public interface CustomIndexAware2 {

    void setCustomIndexes(Collection<String> customIndexes);
}
