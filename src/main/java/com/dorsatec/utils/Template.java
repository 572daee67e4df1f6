package com.dorsatec.utils;

import java.util.Map;

/**
 * A template rendered with a model.
 */
public interface Template {
	String render(Map model);
}
