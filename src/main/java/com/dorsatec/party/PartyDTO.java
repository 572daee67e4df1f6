/*
 * Wraps a Party as a flat value with its id, name, email and a type string chosen from the party's
 * subclass, and keeps the source party and, for users, the tenant. Two values with the same id and
 * type order as equal, and all others sort by name, so a sorted set holds one entry per party in
 * name order.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.Utils;

import java.util.Objects;

public class PartyDTO implements Comparable<PartyDTO> {
    private Integer id;
    private String name;
    private String email;
    private String type = "party";

    /**
     * Only contacts set this, and it is true when the contact has no email; every other type
     * leaves it false.
     */
    @Exclude
    private boolean empty;

    @Exclude
    private Party party;

    @Exclude
    private String tenant;

    /**
     * The id is cast to Integer, so a party with an id of another type fails with
     * ClassCastException. A user of type SHARE becomes "share" and any other user "user". A party
     * matching none of the four checks keeps "party" and has no email.
     */
    public PartyDTO(Party party) {
        this.id = (Integer) party.getId();
        this.name = party.getName();
        this.party = party;
        if (party instanceof User) {
            type = (((User) party).getUserType() == UserType.SHARE) ? "share" : "user";
            this.email = ((User) party).getEmail();
            tenant = ((User) party).getTenant();
        } else if (party instanceof Group) {
            type = "group";
        } else if (party instanceof Route) {
            type = "route";
        } else if (party instanceof Contact) {
            type = "contact";
            email = ((Contact) party).getEmail();
            empty = Utils.isEmpty(email);
        }
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getTenant() {
        return tenant;
    }

    /**
     * Names compare case-sensitively, and the tie-break compares text, not numbers: contacts named
     * Ann with ids 3 and 12 give "contact:3" against "contact:12", and since '1' sorts before '3',
     * id 12 comes first.
     */
    public int compareTo(PartyDTO o) {
        if (Objects.equals(id, o.id) && type.equals(o.type)) {
            return 0;
        }
        // Two different parties with the same name are ordered by type and id, so a TreeSet keeps both.
        int byName = name.compareTo(o.name);
        return byName != 0 ? byName : (type + ":" + id).compareTo(o.type + ":" + o.id);
    }

    public boolean isEmpty() {
        return empty;
    }

    public Party getParty() {
        return party;
    }

    public String toString() {
        return "PartyDTO[" + name + ":" + type + "]";
    }
}
