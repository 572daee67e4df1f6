package com.dorsatec.remote;

import com.dorsatec.document.facets.Metadata;

import java.util.Map;

/**
 * Metadata facet of a remote document over the index values of its details; changes are sent to
 * the server by RemoteDocumentModel.save.
 */
public class RemoteMetadata implements Metadata {

	private final Map<String, String> indexes;

	public RemoteMetadata(RemoteDocumentModel model, Map<String, String> indexes) {
		this.indexes = indexes;
	}

	@Override
	public String get(String index) {
		return indexes.get(index);
	}

	@Override
	public void set(String index, String value) {
		indexes.put(index, value);
	}

	@Override
	public void set(Map<String, String> indexes) {
		this.indexes.putAll(indexes);
	}

	@Override
	public Map<String, String> getAll() {
		return indexes;
	}
}
