/*
 * Reads and changes the owner of one document, where a user owner and a group owner are kept
 * separately. assign resolves its argument into parties, checks each one and sets it as user owner
 * or group owner, dispatching assign_owner per party. A null or blank argument clears both owners
 * instead and dispatches unassign_owner.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;

import java.util.HashMap;
import java.util.List;

@EventDef(value = "Document.assign_owner", properties = "owner")
public class OwnerImpl implements Ownership {

    private Document doc;
    @In private PartyResolver resolver;
    @In private SecurityService security;

    private DocumentModel model;
    public OwnerImpl(DocumentModel model) {
        this.model = model;
        doc = model.getDoc();
    }

    @Override
    public Party getOwner() {
        return doc.getOwner();
    }

    @Override
    public Party getOwnerGroup() {
        return doc.getOwnerGroup();
    }

    @Override
    public void assign(Object owner) {
        if ( owner == null || Utils.isEmpty(owner.toString())) {
            unassign();
            return;
        }
        User user;
        // Parties are handled in resolver order; a party equal to the current user owner ends the
        // whole call, so parties after it are not processed.
        for ( Party party : resolver.resolveParties(owner) ) {
            ValidationUtils.notNull(owner, "Must specify an owner");
            if (!(party instanceof User || party instanceof Group)) {
                throw new ValidationException("Only a user or group may be assigned ownership");
            } else if ( party.equals(doc.getOwner())) {
                return;
            }
            // Only user owners go through canAssign; a group becomes owner group without that
            // check.
            if (party instanceof User) {
                user = (User) party;
                if (!canAssign(user)) {
                    throw new AccessDeniedException("Access denied for owner: " + user.getName());
                }
                doc.setOwner((User) party);
            } else if ( party instanceof Group) {
                doc.setOwnerGroup((Group) party);
            }
            model.dispatch("assign_owner", Utils.toMap("owner", party.getName()));
        }
    }

    @Override
    public void unassign() {
        doc.setOwner(null);
        doc.setOwnerGroup(null);
        model.dispatch("unassign_owner", new HashMap<String,Object>());
    }

    /**
     * True if any given group, or else the Everyone group, holds the OWNER context on the node at
     * level 0.
     */
    public boolean canAssign(Node node, List<Group> groups) {
        Group everyone = (Group) resolver.resolve("Everyone");

        for ( Group g : groups ) {
            if ( security.has(g, node,
                0, PermissionContext.OWNER) ) {
                return true;
            }
        }
        return security.has(everyone, node,
            0, PermissionContext.OWNER);
    }

    public boolean canAssign(Object owner) {
        User user = (User) this.resolver.resolve(owner);

        // The target user needs READ on the document, an owning group per canAssign(node, groups),
        // or READ in the OWNER context. Then the session needs ASSIGN_OWNERSHIP, and if the
        // document already has an owner it must also hold TAKE_OWNERSHIP.
        if (!(this.security.has(user, this.doc, new Permission[]{Permission.READ}) || this.canAssign(this.doc.getNode(), user.getGroups()) || this.security.has(user, this.doc, Permission.READ, null, new PermissionContext[]{PermissionContext.OWNER}))) {
            return false;
        } else {
            return !this.model.security().has(Permission.TAKE_OWNERSHIP) && this.doc.getOwner() != null ? false : this.model.security().has(Permission.ASSIGN_OWNERSHIP);
        }
    }
}
