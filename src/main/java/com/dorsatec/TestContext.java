package com.dorsatec;

import java.util.HashMap;

/**
 * Values that code under test leaves for the test to inspect; bound only while testing, so
 * Kernel.safeGet(TestContext.class) is null in production.
 */
public class TestContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
