package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.data.party.Party;

/**
 * The single owner (and owner group) of a document.
 */
@Facet
public interface Ownership {

	public Party getOwner();

	public Party getOwnerGroup();

	public void assign(Object owner);

	public boolean canAssign(Object owner);

	public void unassign();
}
