package com.dorsatec;

import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.utils.collections.MapList;

import java.util.List;

/**
 * Users' inboxes and the movement of documents along routes.
 */
public interface AllocationManager {

	MapList<String, DocumentAllocation> getAllocatedItems(User user, AllocationType type, AllocationGrouping grouping);

	List<DocumentAllocation> getAllocatedItems(User user);

	/**
	 * Only users have allocations of their own; a party given here must be a user.
	 */
	default List<DocumentAllocation> getAllocatedItems(Party party) {
		return getAllocatedItems((User) party);
	}

	/**
	 * Moves the document from the user to the next position of its route; returns the party it
	 * went to.
	 */
	Party advanceRoute(DocumentModel doc, User user);

	Party advanceRoute(DocumentModel doc, User user, String comments);

	void breakoutRoute(DocumentModel doc, User user);
}
