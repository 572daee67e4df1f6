package com.dorsatec.data.party;

/**
 * Kinds of user account. Sub types are variants of a full user and use the full licences at their
 * ratio of credits per user.
 */
public enum UserType {
    FULL(false, 1),
    FULL_V2(true, 1),
    DESKTOP(true, 1),
    PORTAL(true, 0.5),
    SHARE(true, 0),
    CUSTOM(true, 1),
    SYSTEM(false, 0);

    private final boolean subType;
    private final double ratio;

    UserType(boolean subType, double ratio) {
        this.subType = subType;
        this.ratio = ratio;
    }

    public boolean isSubType() {
        return subType;
    }

    public double getRatio() {
        return ratio;
    }
}
