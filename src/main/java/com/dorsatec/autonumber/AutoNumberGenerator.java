/*
 * Wraps AutoNumberEngine in a retry loop. Each call asks the engine for the next number of the
 * given autoNumber row, and any exception from the engine counts as one failed try. After
 * MAX_TRIES failures, the last error is logged and a RuntimeException is thrown instead of a
 * number being returned.
 */
package com.dorsatec.autonumber;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to generate autoNumbers within a separate transaction.<br>
 * This is the public API for generating autoNumbers
 *
 */
@Service
public class AutoNumberGenerator {

	private static final Logger log = LoggerFactory.getLogger(AutoNumberGenerator.class);

	/**
	 * Each failed engine call uses one try, so the tenth exception ends the loop.
	 */
	private static final int MAX_TRIES = 10;

	@In
	private AutoNumberEngine autoNumberEngine;

	public String getNextAutoNumber(int autoNumberId) {
		int tries = 0;
		String autoNumber = "";
		do {
			try {
				autoNumber = autoNumberEngine.getNextAutoNumber(autoNumberId);
			} catch (Exception e) {
				tries++;
				if (tries == MAX_TRIES) {
					log.error("Failed to generate auto number", e);
				}
			}
		} while (Utils.isEmpty(autoNumber) && tries < MAX_TRIES);
		if (Utils.isEmpty(autoNumber)) {
			throw new RuntimeException("Exceeded maxTries=" + MAX_TRIES + " attempts");
		}
		return autoNumber;
	}

}
