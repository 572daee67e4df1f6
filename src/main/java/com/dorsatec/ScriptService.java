package com.dorsatec;

import com.dorsatec.utils.Expression;

import java.io.InputStream;
import java.util.Map;

/**
 * Compiles and loads user scripts (Groovy) and plugin jars, and finds their classes by name.
 */
public interface ScriptService {

	Expression compileExpression(String name, String scriptText);

	void loadClass(String name, String source);

	void loadClass(String name, Class clazz);

	void unloadClass(Class clazz);

	/**
	 * The class compiled from the script document at path, or null when there is none.
	 */
	Class getScript(String path);

	/**
	 * The class of that name from the application, the scripts or the jars, or null.
	 */
	Class getClass(String name);

	/**
	 * Replaces the loaded jars with these, by filename.
	 */
	void loadJars(Map<String, InputStream> jars);

	ClassLoader getClassLoader();
}
