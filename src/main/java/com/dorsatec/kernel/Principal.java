package com.dorsatec.kernel;

/**
 * Marks the one acting in the current context (the user).
 */
public interface Principal {
}
