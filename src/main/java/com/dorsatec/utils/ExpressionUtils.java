package com.dorsatec.utils;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Groovy expressions and ${...} interpolation. A placeholder is ${name} or ${name?default}: the name is looked up
 * in the resolver; a missing (null) value gives the default, or "" when there is none.
 */
public class ExpressionUtils {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
	private static final GroovyShell SHELL = new GroovyShell(ExpressionUtils.class.getClassLoader());
	private static final Map<String, Class<? extends Script>> COMPILED = new ConcurrentHashMap<>();

	/** Compiles a Groovy expression; a syntax error throws (a RuntimeException). */
	public static Expression compile(String source) {
		return new Expression<>(source, COMPILED.computeIfAbsent(source, s -> SHELL.parse(s).getClass()));
	}

	/** Compiles a script under the given name with parent as its class loader. */
	public static Expression compile(String source, ClassLoader parent, String name) {
		String className = name.replaceAll("[^A-Za-z0-9_]", "_");
		if (className.isEmpty() || !Character.isJavaIdentifierStart(className.charAt(0))) className = "_" + className;
		return new Expression<>(source, shell(parent).parse(source, className + ".groovy").getClass());
	}

	/**
	 * A shell over parent that resolves names by loading their classes, as a loader may hold classes without a URL
	 * (the jars ScriptService reads from streams), which Groovy's default lookup of a class file asks for.
	 */
	public static GroovyShell shell(ClassLoader parent) {
		CompilerConfiguration config = new CompilerConfiguration();
		config.getOptimizationOptions().put("asmResolving", false);
		return new GroovyShell(parent, config);
	}

	/** Interpolates from the system properties; "env.NAME" reads the environment variable NAME. */
	public static String interpolate(String str) {
		return interpolate(str, (ValueResolver) name -> name.startsWith("env.") ? System.getenv(name.substring(4)) : System.getProperty(name));
	}

	public static String interpolate(String str, Map map) {
		return interpolate(str, new MapValueResolver(map));
	}

	public static String interpolate(String str, ValueResolver resolver) {
		if (str == null || !str.contains("${")) return str;
		Matcher m = VARIABLE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1), def = "";
			int q = name.indexOf('?');
			if (q >= 0) {
				def = name.substring(q + 1);
				name = name.substring(0, q);
			}
			Object value = resolver == null ? null : resolver.resolveVariable(name.trim());
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? def : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A resolver that answers value for every name. */
	public static ValueResolver singleValue(Object value) {
		return name -> value;
	}

	/** True when every "${" of the template is closed by "}" and names something. */
	public static boolean validate(String expression) {
		if (expression == null) return false;
		int i = 0;
		while ((i = expression.indexOf("${", i)) >= 0) {
			int end = expression.indexOf('}', i);
			if (end < 0) return false;
			String name = expression.substring(i + 2, end);
			if (name.contains("${") || name.trim().isEmpty() || name.trim().startsWith("?")) return false;
			i = end + 1;
		}
		return true;
	}
}
