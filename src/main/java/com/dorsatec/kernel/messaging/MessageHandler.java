package com.dorsatec.kernel.messaging;

/**
 * Handle of a listener added to the bus, used to remove it.
 */
public interface MessageHandler {
}
