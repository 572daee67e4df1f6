package com.dorsatec;

import com.dorsatec.utils.idl.Data;

/**
 * Called when a stored TimedEvent falls due, with the event's data and the event itself under
 * "timedEvent". Handlers are created by class name, so they need a public no-arg constructor.
 */
public interface TimedEventHandler {

	void handle(Data data);
}
