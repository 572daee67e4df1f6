package com.dorsatec.party;

import com.dorsatec.data.party.User;

import java.util.Date;
import java.util.List;

/**
 * The out-of-office state of one user.
 */
public interface OutOfOffice {

    /**
     * The user standing in while this one is away, or null.
     */
    User getDelegate();

    /**
     * The users this one stands in for.
     */
    List<User> getDelegatesFor();

    void enable(Date from, Date until, String reason, String delegate);

    void disable();
}
