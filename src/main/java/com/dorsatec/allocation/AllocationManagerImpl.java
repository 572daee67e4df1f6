/*
 * Looks up a user's document allocations and moves documents along configured routes.
 * getAllocatedItems builds a status-filtered list from direct and group allocations, then buckets
 * it by a start-date label or by primary node name. advanceRoute and breakoutRoute act on the
 * allocation a document holds for one user. They either hand it to the next route position or
 * detach it from its route, persisting through DbManager.
 */
package com.dorsatec.allocation;

import com.dorsatec.AllocationGrouping;
import com.dorsatec.AllocationManager;
import com.dorsatec.AllocationOptions;
import com.dorsatec.AllocationType;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.collections.LinkedMapList;
import com.dorsatec.utils.collections.MapList;
import com.dorsatec.utils.collections.SortedMapList;

import java.util.List;

@Service
public class AllocationManagerImpl implements AllocationManager {
	@In
	private DbManager db;
	
	@Override
	public MapList<String, DocumentAllocation> getAllocatedItems(User user, AllocationType filter, AllocationGrouping groupBy) {
		List<DocumentAllocation> allocations = getAllocationItems(user, filter);
		
		MapList<String, DocumentAllocation> items;
		
		// Date grouping needs a fixed bucket order, so it uses an insertion-ordered map. Node
		// grouping uses a sorted map so that node names come out in key order.
		if(groupBy == AllocationGrouping.DATE) {
 			// Seed the date buckets so they keep this order
			items = new LinkedMapList<String, DocumentAllocation>();
			items.put("Today", null);
			items.put("Yesterday", null);
			items.put("This Week", null);
			items.put("Last Week", null);
			items.put("Two Weeks Ago", null);
			items.put("Three Weeks Ago", null);
			items.put("Last Month", null);
			items.put("Older", null);
			items.put("Future", null);
		} else {
			items = new SortedMapList<String, DocumentAllocation>();
		}
		
		for(DocumentAllocation itm : allocations) {
			// Keys by the label DateUtils derives from the start date, or else by the name of the
			// document node's primary node.
			if(groupBy == AllocationGrouping.DATE) {
				items.put(DateUtils.getPseduoDate(itm.getStartDate()), itm);
			} else {
				Node nd = itm.getDocument().getNode();
				items.put(nd.getPrimaryNode().getName(), itm);
			}
		}

		return items;
	}
	
	/**
	 * Returns only allocations made directly to the user, excluding Diarized documents. It applies
	 * neither a current flag nor a group-membership check.
	 */
	@Override
	public List<DocumentAllocation> getAllocatedItems(User user) {
		List<DocumentAllocation> allocs = db.query(DocumentAllocation.class,
				"SELECT da FROM DocumentAllocation da WHERE da.document.status != 'Diarized' AND  da.user = :user",
				"user", user);
		return allocs;
	}

	private List<DocumentAllocation> getAllocationItems(User user,
			AllocationType filter) {
		// Any filter other than CURRENT, OUT or UNREAD, including null, selects Diarized
		// documents.
		String statusFilter;
		if (filter == AllocationType.CURRENT) {
			statusFilter = "d.document.status != 'Diarized'";
		} else if(filter == AllocationType.OUT) {
			statusFilter = "d.document.status = 'Out'";
		} else if(filter == AllocationType.UNREAD) {
			statusFilter = "d.isRead = false";
		} else {
			statusFilter = "d.document.status = 'Diarized'";
		}

		// First query: current allocations made directly to the user.
		List<DocumentAllocation> allocs = db.query(DocumentAllocation.class,
				"SELECT d from DocumentAllocation d INNER JOIN FETCH d.document WHERE d.user = :currentUser and "
						+ " d.current = true and " + statusFilter
						+ " ORDER BY d.createdDate DESC ",
				"currentUser", user);

		// Second query: current group allocations with no user set where the user is a group
		// member. These are appended, so each half is newest first but the combined list is not
		// re-sorted.
		allocs.addAll(db.query(DocumentAllocation.class,
				"SELECT d from DocumentAllocation d INNER JOIN FETCH d.document WHERE d.user is null and (:currentUser in elements(d.group.users)) "
						+ " and "
						+ " d.current = true and "
						+ statusFilter
						+ " ORDER BY d.createdDate DESC",
				"currentUser", user));

		return allocs;
	}
	
	@Override
	public Party advanceRoute(DocumentModel doc, User user) {
		return advanceRoute(doc, user, null);
	}
	
	@Override
	public Party advanceRoute(DocumentModel doc, User user, String comments) {
		DocumentAllocation currentAlloc = doc.parties().getAllocationForUser(user);
		RoutePosition pos = currentAlloc.getRoutePosition();
		Route route = pos.getRoute(); 
		
		RoutePosition next = null;
		int i = 1;
		// Tries up to 19 slots after the current index and keeps the first non-null one. For
		// example, at position 3 with slot 4 empty and slot 5 set, next is slot 5.
		while(next == null && i < 20) {
			next = route.getPositions().get(pos.getRoutePosition() + i);
			i++;
		} 
		
		if(next == null) {
			throw new ValidationException("Route not configured correctly: " + route);
		}
		
		// The user is removed before the next party is added. The new allocation carries over the
		// route creator and takes the position's timeout only when one is set.
		doc.parties().remove(user);
		
		AllocationOptions options = new AllocationOptions();
		options.setPosition(next);
		options.setInstruction(comments);
		options.setRouteCreatedBy(currentAlloc.getRouteCreatedBy());
		if(next.getTimeout() != null)
			options.setTimeout(next.getTimeout());
		doc.parties().add(next.getRouteTo(), options);
		
		return next.getRouteTo();
	}

	/**
	 * Keeps the allocation but clears its route position, so the document is no longer tied to a
	 * route, and persists that change.
	 */
	@Override
    public void breakoutRoute(DocumentModel doc, User user) {
        DocumentAllocation currentAlloc = doc.parties().getAllocationForUser(user);
        currentAlloc.setRoutePosition(null);
        db.update(currentAlloc);
    }
}
