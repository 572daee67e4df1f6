package com.dorsatec.data;

/**
 * An entity whose permissions are checked on the securable it belongs to.
 */
public interface SecurableParent {

    Securable getParent();
}
