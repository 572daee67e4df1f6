package com.dorsatec.document.facets;

import com.dorsatec.AllocationOptions;
import com.dorsatec.Facet;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;

import java.util.Date;
import java.util.List;

/**
 * The parties (users, groups, routes, queues) a document is allocated to. Parties given as Object
 * are resolved through the PartyResolver.
 */
@Facet
public interface Allocations {

	public void add(Object party);

	public void add(Object party, AllocationOptions options);

	public void add(Party party, AllocationOptions options);

	public void addAll(List<Party> parties);

	public void addAll(List<Party> parties, AllocationOptions options);

	public void remove(Object parties);

	public List<Party> getAll();

	public List<User> getPastUsers();

	public boolean contains(Object party);

	public void update(User user, AllocationOptions options);

	public DocumentAllocation getAllocationForUser();

	public DocumentAllocation getAllocationForUser(User user);

	public List<DocumentAllocation> getAllocations();

	public void activate(User user);

	public void diarize(Date date, String comment);

	/**
	 * Recalls the allocations made by the given party and returns how many were recalled.
	 */
	public int recall(Object from);

	public boolean inRoute();

	public void markAsRead();

	public void markAsRead(DocumentAllocation allocation);

	public void endQueueHistory(DocumentAudit audit);
}
