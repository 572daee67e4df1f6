package com.dorsatec.kernel.db;

import java.util.regex.Pattern;

/**
 * User names: alphanumeric characters and -_+ only.
 */
public class NameValidator {

	public static final Pattern regex = Pattern.compile("[A-Za-z0-9_\\-+]+");
}
