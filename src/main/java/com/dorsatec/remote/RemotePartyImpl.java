/*
 * Offers the allocations facet of a remote document with a single working operation: add(Object)
 * posts the document id and the party's string form as indexes.user to the server's edit_indexes
 * action, through the session taken from the model on each call. Every other method throws
 * IllegalStateException whose message names the model.
 */
package com.dorsatec.remote;

import com.dorsatec.AllocationOptions;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.document.facets.Allocations;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Allocations facet of a remote document. A party (as RemoteWorkflowImpl.startWorkflow's workflow)
 * is added through the server's user index (edit_indexes); every other method throws
 * IllegalStateException.
 */
public class RemotePartyImpl implements Allocations {

	/**
	 * The only source of the document id and of the session; no other state is kept.
	 */
	private RemoteDocumentModel model;

	public RemotePartyImpl(RemoteDocumentModel model) {
		this.model = model;
	}

	/**
	 * The party is sent as "" + party, so its toString is what reaches the server, and a null
	 * party is sent as the text null. The cast needs the model's session to be a
	 * RemoteSessionImpl, and the response is closed once an error status has had its chance to
	 * throw.
	 */
	@Override
	public void add(Object party) {
		((RemoteSessionImpl) model.getSession()).post("/action/execute/edit_indexes", Map.of("docId", "" + model.getDocId(), "indexes.user", "" + party))
				.execute().maybeThrowError().close();
	}

	@Override
	public void add(Object party, AllocationOptions options) {
		notSupported();
	}

	@Override
	public void add(Party party, AllocationOptions options) {
		notSupported();
	}

	@Override
	public void addAll(List<Party> parties) {
		notSupported();
	}

	@Override
	public void addAll(List<Party> parties, AllocationOptions options) {
		notSupported();
	}

	@Override
	public void remove(Object parties) {
		notSupported();
	}

	@Override
	public List<Party> getAll() {
		return notSupported();
	}

	@Override
	public List<User> getPastUsers() {
		return notSupported();
	}

	@Override
	public boolean contains(Object party) {
		return notSupported();
	}

	@Override
	public void update(User user, AllocationOptions options) {
		notSupported();
	}

	@Override
	public DocumentAllocation getAllocationForUser() {
		return notSupported();
	}

	@Override
	public DocumentAllocation getAllocationForUser(User user) {
		return notSupported();
	}

	@Override
	public List<DocumentAllocation> getAllocations() {
		return notSupported();
	}

	@Override
	public void activate(User user) {
		notSupported();
	}

	@Override
	public void diarize(Date date, String comment) {
		notSupported();
	}

	@Override
	public int recall(Object from) {
		return notSupported();
	}

	@Override
	public boolean inRoute() {
		return notSupported();
	}

	@Override
	public void markAsRead() {
		notSupported();
	}

	@Override
	public void markAsRead(DocumentAllocation allocation) {
		notSupported();
	}

	@Override
	public void endQueueHistory(DocumentAudit audit) {
		notSupported();
	}

	<T> T notSupported() {
		// Generic so any overridden method can return it whatever its type; it always throws.
		throw new IllegalStateException("Not Supported: allocations of " + model);
	}
}
