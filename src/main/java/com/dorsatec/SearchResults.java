/*
 * Hands query hits to a callback, either as document models or as raw field maps.
 */
package com.dorsatec;

import java.util.Map;
import java.util.function.Consumer;

public interface SearchResults {
    void each(Consumer<DocumentModel> documents);
    void eachData(Consumer<Map> data);
}
