package com.dorsatec.storage.fs.store;

/**
 * The store at the root of the Storage; every file goes to its delegate.
 */
public class RootStore {
	private final Store delegate;

	public RootStore(Store delegate) {
		this.delegate = delegate;
	}

	public Store getDelegate() {
		return delegate;
	}
}
